/*
 * Fills the list through paged server requests. onCreate asks for the first page, and each scroll
 * that brings the last row into view asks for the next one. isLoading, hasMore and mNextPage are
 * the state these paths share. isLoading keeps a second request from starting while one is out,
 * and mNextPage advances only when a page adds rows. hasMore turns false for an empty page or an
 * error reply, which stops further requests for this screen.
 */
package privotia.doxpatient;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalreren.privotia.adapters.NotificationAdapter;
import com.dalreren.privotia.gcm.GcmMessageHandler;
import com.dalreren.privotia.models.NotificationEx;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.utils.Utils;

import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Lists the server's notifications page by page; reaching the end of the list loads the next page
 * until a page comes back empty. A tap is handled by MainActivity as a push notification would be.
 */
public class NotificationsActivity extends BaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    ListView lvNotifications;
    NotificationAdapter mAdapter;
    /**
     * Page 1 is requested without a page number, later pages as "2", "3", ...
     */
    int mNextPage = 1;
    boolean isLoading = false;
    boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setTitle(getString(R.string.ui_notifications));
        lvNotifications = (ListView) findViewById(R.id.listViewNotifications);
        mAdapter = new NotificationAdapter(this);
        lvNotifications.setAdapter(mAdapter);
        lvNotifications.setEmptyView(findViewById(R.id.textViewEmpty));
        lvNotifications.setOnItemClickListener(this);
        lvNotifications.setOnScrollListener(this);
        loadNextPage();
    }

    void loadNextPage() {
        isLoading = true;
        // Example: after two filled pages mNextPage is 3 and the request carries "3"; the first
        // request passes null.
        ApiClient.getNotifications(mNextPage == 1 ? null : String.valueOf(mNextPage), new Callback<List<NotificationEx>>() {
            @Override
            public void onResponse(Response<List<NotificationEx>> response, Retrofit retrofit) {
                dismissProgressDialog();
                isLoading = false;
                if (response.isSuccess()) {
                    // A null body counts as an empty page, so it marks the end of the list.
                    if (response.body() == null || response.body().isEmpty()) {
                        hasMore = false;
                    } else {
                        mAdapter.addNotifications(response.body());
                        mNextPage++;
                    }
                } else {
                    hasMore = false;
                    Utils.showToast(getContext(), ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A network failure leaves hasMore and mNextPage as they were, so the next scroll
                // to the end asks for the same page again.
                dismissProgressDialog();
                isLoading = false;
                Utils.showToast(getContext(), t.getMessage());
            }
        });
        showProgressDialog();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with 20 rows, the first visible at 15 and 5 visible, 15 + 5 >= 20, so the next
        // page loads. totalItemCount > 0 keeps an empty list from starting requests on its own.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !isLoading && hasMore)
            loadNextPage();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's notification is turned into the same intent a push message would open.
        startActivity(GcmMessageHandler.createIntentForHomeActivity(this, mAdapter.getItem(position)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
