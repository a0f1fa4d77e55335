package com.nortevo.pmrbcn;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen a device lands on when its licence is refused or its uses have run out.
 */
public class RefusedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView aviso = new TextView(this);
        aviso.setGravity(Gravity.CENTER);
        aviso.setText(R.string.terminal_no_autorizado);
        // The bare TextView is the content frame's only child, which is where LicenceTest reads
        // the message from.
        setContentView(aviso);
    }
}
