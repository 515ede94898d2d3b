// Stand-in for Material Components' FloatingActionButton (not on Maven Central): a plain
// clickable button.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Extends Button, whereas the Material class is an ImageButton.
 */
public class FloatingActionButton extends Button
{
	public FloatingActionButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
