/*
 * Defines the one-time events the article screen emits as ViewEvent instances. CloseWithRating
 * carries the home tab to select after closing and is a value type compared by that tab. Dismiss
 * carries no data and is exposed as a shared INSTANCE.
 */
package app.articledetail;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import mvi.ViewEvent;
import app.beacon.home.HomeTab;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ArticleScreenEvent implements ViewEvent {

   public ArticleScreenEvent() {
   }

   /**
    * Subclasses pass a null marker, which is ignored before delegating to the no-argument
    * constructor.
    */
   public ArticleScreenEvent(DefaultConstructorMarker marker) {
      this();
   }

   public static final class CloseWithRating extends app.articledetail.ArticleScreenEvent {

      @NotNull
      public final HomeTab selectedTab;

      @NotNull
      public final HomeTab getSelectedTab() {
         return this.selectedTab;
      }

      public CloseWithRating(@NotNull HomeTab selectedTab) {
         super((DefaultConstructorMarker)null);
         this.selectedTab = selectedTab;
      }

      @Override
      public boolean equals(@Nullable Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof app.articledetail.ArticleScreenEvent.CloseWithRating)) {
            return false;
         } else {
            app.articledetail.ArticleScreenEvent.CloseWithRating otherEvent = (app.articledetail.ArticleScreenEvent.CloseWithRating)other;
            // Two close events are equal exactly when they name equal tabs.
            return Intrinsics.areEqual(this.selectedTab, otherEvent.selectedTab);
         }
      }

      @Override
      public int hashCode() {
         HomeTab tab = this.selectedTab;
         int hash = 0;
         if (tab != null) {
            hash = tab.hashCode();
         }

         return hash;
      }

      @NotNull
      @Override
      public String toString() {
         // The printed name is CloseScreenWithRatingResult, not the class name, which matters when
         // searching logs.
         return "CloseScreenWithRatingResult(selectedTab=" + this.selectedTab + ")";
      }
   }

   public static final class Dismiss extends app.articledetail.ArticleScreenEvent {

      /**
       * Dismiss does not override equals, so only the same object compares equal. Code that
       * compares events relies on every sender using INSTANCE.
       */
      @NotNull
      public static final app.articledetail.ArticleScreenEvent.Dismiss INSTANCE = new app.articledetail.ArticleScreenEvent.Dismiss();

      public Dismiss() {
         super((DefaultConstructorMarker)null);
      }
   }
}
