/*
 * Stand-in for RxPermissions (stubs/: no registry here serves it). request(...) emits true at
 * once when every permission asked for is granted; otherwise it asks the activity for the missing
 * ones through a headless fragment and emits whether the user granted them all.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final FragmentActivity activity;
    private final PermissionsFragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        FragmentManager manager = activity.getSupportFragmentManager();
        PermissionsFragment found = (PermissionsFragment) manager.findFragmentByTag(TAG);
        if (found == null) {
            found = new PermissionsFragment();
            manager.beginTransaction().add(found, TAG).commitNow();
        }
        fragment = found;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) return Observable.just(true);
            PublishSubject<Boolean> answer = PublishSubject.create();
            fragment.answers.add(answer);
            fragment.requestPermissions(missing.toArray(new String[0]), PermissionsFragment.REQUEST_CODE);
            return answer;
        });
    }

    public static class PermissionsFragment extends Fragment {
        static final int REQUEST_CODE = 42;
        final List<PublishSubject<Boolean>> answers = new ArrayList<>();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || answers.isEmpty()) return;
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // Hands each result to the oldest pending request, whatever permissions the result
            // names; the real RxPermissions matches each result to its own permission by name.
            PublishSubject<Boolean> answer = answers.remove(0);
            answer.onNext(granted);
            answer.onComplete();
        }
    }
}
