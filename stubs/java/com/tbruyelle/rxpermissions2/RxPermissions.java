// Stand-in for com.tbruyelle.rxpermissions2 (0.10.x): asks the platform through a headless child fragment.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";

    private Fragment mFragment;
    private boolean mLogging;

    public RxPermissions(@NonNull Fragment fragment) {
        mFragment = fragment;
    }

    public void setLogging(boolean logging) {
        mLogging = logging;
    }

    // Emits once: true when every permission is granted.
    public Observable<Boolean> request(String... permissions) {
        // This stub checks and requests the permissions as soon as request is called. The
        // library's request does nothing until the returned Observable is subscribed.
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mFragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            log("already granted");
            return Observable.just(true);
        }
        FragmentManager manager = mFragment.getChildFragmentManager();
        RequestFragment requestFragment = (RequestFragment) manager.findFragmentByTag(TAG);
        if (requestFragment == null) {
            requestFragment = new RequestFragment();
            manager.beginTransaction().add(requestFragment, TAG).commitNow();
        }
        PublishSubject<Boolean> subject = PublishSubject.create();
        requestFragment.subject = subject;
        requestFragment.logging = mLogging;
        log("requesting");
        requestFragment.requestPermissions(permissions, RequestFragment.REQUEST_CODE);
        return subject;
    }

    private void log(String message) {
        if (mLogging) {
            Log.d(TAG, message);
        }
    }

    public static class RequestFragment extends Fragment {
        static final int REQUEST_CODE = 42;

        PublishSubject<Boolean> subject;
        boolean logging;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || subject == null) {
                return;
            }
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (logging) {
                Log.d(TAG, "granted: " + granted);
            }
            PublishSubject<Boolean> current = subject;
            subject = null;
            current.onNext(granted);
            current.onComplete();
        }
    }
}
