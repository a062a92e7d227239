package net.ib.autalk.ui.channel;

import android.view.View;

class PhotoSourceCallback implements com.a.a.f {
    final AccountSettingsFragment owner;

    PhotoSourceCallback(final AccountSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(com.a.a.c_2 dialog, View itemView, int which, CharSequence text) {

        switch (which) {
            case 0:
                owner.capturePhoto();
                break;
            case 1:
                owner.startFileChooser();
                break;
        }
    }
}
