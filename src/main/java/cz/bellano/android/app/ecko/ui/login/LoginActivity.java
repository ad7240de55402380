/*
 * Shows a login form and, when the button is tapped, signs in through LoginRepository. If the
 * password field is empty it signs in with the trimmed username alone; otherwise it uses the
 * username and password. The result comes back through an OnLoadFinishCallback. On success the
 * screen returns RESULT_OK to its caller and closes. On any other result Result.Error.processError
 * shows a toast and the form stays open for another try.
 */
package cz.bellano.android.app.ecko.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cz.bellano.android.app.ecko.R;
import cz.bellano.android.app.ecko.data.LoginDataSource;
import cz.bellano.android.app.ecko.data.LoginRepository;
import cz.bellano.android.app.ecko.data.Result;
import cz.bellano.android.app.ecko.network.OnLoadFinishCallback;
import cz.bellano.android.app.ecko.network.OnLoadFinishedCallbackInfo;

/**
 * The login screen: a user id alone, or an e-mail with its password.
 */
public class LoginActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText etUsername = findViewById(R.id.et_username);
        final EditText etPassword = findViewById(R.id.et_password);

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The username is trimmed but the password is not, so spaces typed in a password
                // are kept.
                String username = etUsername.getText().toString().trim();
                String password = etPassword.getText().toString();
                LoginRepository loginRepository = LoginRepository.getInstance(new LoginDataSource(), getApplicationContext());

                OnLoadFinishCallback callback = new OnLoadFinishCallback()
                {
                    @Override
                    public void loaded(OnLoadFinishedCallbackInfo info, Result result)
                    {
                        // Only Success closes the screen; every other Result goes to processError,
                        // which casts it to Error.
                        if (result instanceof Result.Success)
                        {
                            // MainActivity checks for RESULT_OK in onActivityResult before it
                            // clears the articles controller and reopens the main screen; any
                            // other code leaves its screen as it was.
                            setResult(RESULT_OK);
                            finish();
                        }
                        else
                        {
                            Result.Error.processError(LoginActivity.this, result);
                        }
                    }

                    @Override
                    public OnLoadFinishedCallbackInfo getInfo()
                    {
                        // The call reports itself as "Login" and carries this activity as the
                        // context for its toast.
                        return new OnLoadFinishedCallbackInfo("Login", 0, LoginActivity.this);
                    }
                };

                // Only a truly empty field picks the id-only login: a password of spaces is not
                // empty because it is not trimmed, so it goes to the id-and-password login.
                if (password.isEmpty())
                    loginRepository.login(username, callback);
                else
                    loginRepository.login(username, password, callback);
            }
        });
    }
}
