package net.ib.autalk.ui.channel;

import android.view.View;

import net.ib.autalk.R;

class GenderSelectCallback implements com.a.a.f {
    final AccountSettingsFragment owner;

    GenderSelectCallback(final AccountSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(com.a.a.c_2 dialog, View itemView, int which, CharSequence text) {

        switch (which) {
            case 0:
                owner.profile.gender = "M";
                owner.genderText.setText(R.string.man);
                break;
            case 1:
                owner.profile.gender = "F";
                owner.genderText.setText(R.string.woman);
                break;
        }
    }
}
