/*
 * Shows the logo on the primary colour for two seconds, then opens LoginActivity and finishes. The
 * delayed runnable is removed in onDestroy, so leaving the splash early does not open the login
 * screen afterwards.
 */
package privotia.doxpatient;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

public class SplashActivity extends BaseActivity {

    Handler mHandler;
    Runnable mRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        imageView.setImageResource(R.drawable.logo_login);

        mHandler = new Handler();
        setContentView(imageView);
        mRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getContext(), LoginActivity.class);
                startActivity(intent);
                finish();
            }
        };
        // Delay in milliseconds before the login screen opens.
        mHandler.postDelayed(mRunnable, 2000);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();

    }
}
