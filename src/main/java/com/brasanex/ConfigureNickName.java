/*
 * Lets the user edit the nickname, starting from AppState.nickName, and returns the trimmed text
 * as EXTRA_NICKNAME with RESULT_OK. AppState.nickName itself is not changed here.
 */
package com.brasanex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class ConfigureNickName extends Activity
{
	public static final String EXTRA_NICKNAME = "nickname";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configure_nickname);
		final EditText nickNameInput = findViewById(R.id.txtNickName);
		nickNameInput.setText(AppState.nickName);
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent result = new Intent();
				// Surrounding spaces are trimmed, so "  Reader " comes back as "Reader" and a
				// blank entry comes back as an empty string.
				result.putExtra(EXTRA_NICKNAME, nickNameInput.getText().toString().trim());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
