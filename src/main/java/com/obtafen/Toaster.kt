/*
 * Shows a short toast with the given text in the given context.
 */
package com.obtafen

import android.content.Context
import android.widget.Toast

/**
 * 提示工具
 */
object Toaster {

    fun show(context: Context, text: CharSequence) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
