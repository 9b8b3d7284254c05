/*
 * Lists the screen operations MainPresenter calls to show VPN state, account and trial status, app
 * lists, dialogs and store offers. Implementations only render what they are given.
 */
package app.vpn.presenter;

import android.graphics.Paint;

import account.AccountModels.AccountStatusType;

import com.android.billingclient.api.ProductDetails;

import model.ServerEntry;

import java.util.ArrayList;
import java.util.List;

public interface MainView {
    /**
     * MainPresenter passes true only when the service state is STARTED.
     */
    void setVpnToggle(boolean start_vpn);
    void showApp(ServerEntry appEntry);
    /**
     * Receives the payload's shouldRequestVpn flag from the account stream.
     */
    void requestVpnPermission(boolean show);
    void showAppList(ArrayList<ServerEntry> packages);
    void showRegion(String region);
    void hideDialog();
    void showAccountName(String name);
    void showAccountEmail(String email);
    void showAccountStatus(AccountStatusType type);
    void showNotification(String msg);
    void showServer(String region);
    void showSnackbar(String state);
    void showActive();
    void setSaturated(boolean saturated);
    void showSubscribeDialog();
    void showDomains(List<ProductDetails.SubscriptionOfferDetails> value);
    void showMessage(String name, boolean isTv);
    void showStatusText(String text);
    void setColorFilter(Paint paint);
    /**
     * MainPresenter passes the message text first and the dialog title second ("Error", "Support"
     * or "Change Timezone"), then an empty string. The last flag is true only for token errors
     * with HTTP code 0 or code 1000 or 1001.
     */
    void showDialog(String title, String supporItse, String s, boolean b);
    void showNoPermission();
    void showLoginScreen();
    void showTrialStatus(AccountStatusType status);
    void showRequestPermission();
    void showTrialText(String text);
    void showConnected();
    void setLoading(boolean loading);
    /** Only the TV screen shows errors in its own dialog. */
    default void showError(String message) {
    }
}
