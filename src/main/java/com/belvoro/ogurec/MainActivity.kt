package com.belvoro.ogurec

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.belvoro.ogurec.ui.BelvoroTheme

/** Единственная активность: всё приложение — Compose-экраны из [MainActivityOnCreateContent]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called inside a lambda: handed to setContent as the content itself, the class fails at run time.
        setContent { BelvoroTheme { MainActivityOnCreateContent(this)() } }
    }
}
