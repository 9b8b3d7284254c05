/*
 * Actions for paged content. PageChanged carries a page number taken as given with no range check,
 * and Refresh is a field-less case with a shared instance.
 */
package app.state;

import mvi.Action;

public abstract class PageAction implements Action {

  public PageAction() {
  }

  public static final class PageChanged extends PageAction {

    public final int page;

    public final int getPage() {
      return this.page;
    }

    public PageChanged(int page) {
      super();
      this.page = page;
    }
  }

  public static final class Refresh extends PageAction {
    public static final Refresh instance = new Refresh();

    public Refresh() {
      super();
    }
  }
}
