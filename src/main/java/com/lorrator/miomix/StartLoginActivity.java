/*
 * Runs a browser-based login. The button creates a random state value and opens the authorization
 * URL. The redirect comes back through onNewIntent as a URL with the app's scheme and its
 * parameters after '#'. When a token parses and the returned state equals the stored one, the
 * token is saved under the DatasetManager lock and the activity finishes with RESULT_OK. mState
 * survives recreation through the saved instance state, and whether it is set decides if the login
 * button stays enabled.
 */
package com.lorrator.miomix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lorrator.miomix.dataset.DatasetManager;
import com.lorrator.utils.MioponAPI;

import androidx.appcompat.app.AppCompatActivity;

import java.security.SecureRandom;
import java.util.Random;

public class StartLoginActivity extends AppCompatActivity{
    private Random rand = new SecureRandom();
    private String mState;

    private void startLogin(){
        // The value can be negative; only its string form matters, since the redirect must return
        // it unchanged.
        mState = String.valueOf(rand.nextInt());
        String url = MioponAPI.getAuthorizationURL(mState);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
    @Override
    public void onSaveInstanceState( Bundle b){
        super.onSaveInstanceState(b);
        b.putString("s",mState);
    }
    @Override
    public void onRestoreInstanceState( Bundle b){
        super.onRestoreInstanceState(b);
        mState = b.getString("s");
    }
    private void registerToken(String token,long expire_dt){
        DatasetManager dm = DatasetManager.getInstance(this);
        // Locks the shared DatasetManager instance so this write does not interleave with other
        // code that locks the same object.
        synchronized(dm) {
            dm.pref.registerAccessToken(token, expire_dt);
        }
    }
    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        setContentView(R.layout.login_activity);
    }

    @Override
    public void onResume(){
        // Once a login has started, the button is disabled so a second tap cannot replace the
        // state the pending redirect will carry.
        if( mState != null ) {
            findViewById(R.id.login_button_id).setEnabled(false);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
    @Override
    public void onNewIntent(Intent i){
        super.onNewIntent(i);
        Uri uri = i.getData();
        if( uri != null ) {
            handleCallbackURL(uri);
        }
    }
    private boolean handleCallbackURL(Uri uri){
        if( mState == null ){
            return false;
        }
        String str = uri.toString();
        // The parameters arrive in the fragment, but getQueryParameter reads only the query, so
        // '#' is swapped for '?' to turn the fragment into a query.
        str = str.replace("#","?");
        Uri turl = Uri.parse(str);
        String scheme = turl.getScheme();
        if( scheme != null && scheme.equals("com.lorrator.miomix") ){
            String token = null;
            String state = "";
            long expire_dt = 0l;
            try{
                token = turl.getQueryParameter("access_token");
                state = turl.getQueryParameter("state");
                // A missing or non-numeric expires_in throws here; the catch then clears the
                // token, so the login is rejected.
                expire_dt = Long.valueOf(turl.getQueryParameter("expires_in"));
            }catch(Exception e){
                token = null;
            }
            // A missing state parameter is null and never equals mState, so the callback is
            // refused.
            if( token != null  && mState.equals(state) ){
                registerToken(token,expire_dt);
                Toast.makeText(this,getString(R.string.login_succeeded),Toast.LENGTH_LONG).show();
                setResult( RESULT_OK);
                this.finish();
                return true;
            }
        }
      return false;

    }
    public void onClickLoginButton(View view){
        startLogin();
    }
}
