/*
 * Callbacks for plan and country UI: the country cards call onCountryClick, and the offer rows
 * send offer tokens and edge-focus moves.
 */
package app.main;

import model.ServerEntry;

public interface PlanSelectionListener {
    void onCountryClick(String country, ServerEntry plan);
    void onCountryFocus(String country, ServerEntry plan);
    void onSelectPlan(ServerEntry plan);
    void onCountrySelected(String country);
    void onFocusUp();
    void onFocusDown();
}
