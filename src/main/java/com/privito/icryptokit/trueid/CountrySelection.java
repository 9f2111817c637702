/*
 * Shows a fixed list of country names and returns the tapped one as the "country" extra with
 * RESULT_OK. The close button finishes without setting a result, so in that case the caller gets
 * Android's default RESULT_CANCELED and no extra.
 */
package com.privito.icryptokit.trueid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.privito.icryptokit.R;

public class CountrySelection extends AppCompatActivity {
    /**
     * The display strings themselves are returned, so the caller has to match these exact
     * spellings, for example "UAE" or "UK".
     */
    String countries[] = {"USA", "South Africa", "Greece", "UAE", "UK", "India"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selection);

        ImageButton closeBtn = findViewById(R.id.closeButton);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountrySelection.this.finish();
            }
        });

        ListView listView = findViewById(R.id.countryList);
        // Uses the platform's one-line list row and binds each string to its text1 view.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1,countries);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item at a position is the array element at the same index; for example
                // position 1 returns "South Africa".
                String selectedFromList = (String) (listView.getItemAtPosition(position));
                Intent intent = new Intent();
                intent.putExtra("country",selectedFromList);
                if (CountrySelection.this.getParent() == null) {
                    CountrySelection.this.setResult(Activity.RESULT_OK, intent);
                } else {
                    CountrySelection.this.getParent().setResult(Activity.RESULT_OK, intent);
                }
                CountrySelection.this.finish();

            }
        });
    }


}
