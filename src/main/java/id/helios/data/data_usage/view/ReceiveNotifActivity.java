/*
 * Screen that lists every extra of its launching intent as "key: value" lines in one text view.
 */
package id.helios.data.data_usage.view;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import id.helios.data.data_usage.R;

public class ReceiveNotifActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_notif);
        TextView textView = findViewById(R.id.textView);
        Bundle bundle = getIntent().getExtras();

        if (bundle != null){
            // With no extras the text view keeps its layout text; otherwise pairs appear in the
            // bundle's key order.
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                textView.append(key + ": " + value + "\n\n");
            }
        }

    }

}
