/*
 * Fragment that hands activity results and resume events to a FragmentDelegate, each after the
 * superclass handling. The delegate is created in onCreate and is null until then, so both
 * forwards require onCreate to have run first.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ResultFragment extends Fragment {

  private FragmentDelegate delegate;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    delegate.handleActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = new FragmentDelegate(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    delegate.handleResume();
  }

}
