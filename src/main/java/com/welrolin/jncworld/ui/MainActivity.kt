/*
 * The whole UI is a TextView inside a ScrollView. Both view models are built from JncWorldApp's
 * repositories, and the splash's version check runs on a first launch. When the splash settles on
 * main or login, the marketplace loads, and its rows are turned into text lines with any message
 * above them. Both collectors run in lifecycleScope, so they end when the activity is destroyed.
 */
package com.welrolin.jncworld.ui

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welrolin.jncworld.JncWorldApp
import com.welrolin.jncworld.R
import com.welrolin.jncworld.data.model.Item
import com.welrolin.jncworld.data.model.list.Empty
import com.welrolin.jncworld.data.model.list.MarketplaceTitleItem
import com.welrolin.jncworld.ui.marketplacetab.marketplace.MarketplaceViewModel
import com.welrolin.jncworld.ui.marketplacetab.marketplace.MarketplaceViewModel.MarketplaceUiState
import com.welrolin.jncworld.ui.splash.SplashViewModel
import com.welrolin.jncworld.ui.splash.SplashViewModel.SplashUiState
import kotlinx.coroutines.launch

/** The launcher: the splash's checks, then the marketplace's rows as text. */
class MainActivity : ComponentActivity() {

    private lateinit var screen: TextView
    private var rows = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // text1 is the id that the tests' screenText looks up.
        screen = TextView(this).apply { id = android.R.id.text1 }
        setContentView(ScrollView(this).apply { addView(screen) })

        val app = application as JncWorldApp
        // ViewModelProvider keeps one instance per class in the activity's store, so the tests'
        // ViewModelProvider(activity) calls get these same view models.
        val provider = ViewModelProvider(this, viewModelFactory {
            initializer { SplashViewModel(app.userRepository, app.versionRepository, app.preferences) }
            initializer {
                MarketplaceViewModel(app.userRepository, app.categoryRepository, app.itemRepository, app.preferences)
            }
        })
        val splashViewModel = provider[SplashViewModel::class.java]
        val marketplaceViewModel = provider[MarketplaceViewModel::class.java]

        lifecycleScope.launch {
            splashViewModel.uiState.collect { state ->
                when (state) {
                    SplashUiState.IsNewerVersion -> show(getString(R.string.newer_version))
                    // Both routes load the marketplace, while a newer version only shows its
                    // message and loads nothing.
                    SplashUiState.OpenMain, SplashUiState.OpenLogin -> marketplaceViewModel.fetchAllData(false)
                    SplashUiState.Initializing -> {}
                }
            }
        }
        lifecycleScope.launch {
            marketplaceViewModel.uiState.collect { state ->
                when (state) {
                    is MarketplaceUiState.ItemsLoaded -> {
                        // Only titles, items and the Empty row become lines, so category rows,
                        // new-item rows and ghosts are dropped. An item reads as its description,
                        // two spaces and its price, as in "gone  1.0".
                        rows = state.items.mapNotNull { row ->
                            when (row) {
                                is MarketplaceTitleItem -> row.text
                                is Item -> "${row.description}  ${row.price}"
                                is Empty -> getString(R.string.no_items)
                                else -> null
                            }
                        }.joinToString("\n")
                        // An empty message clears any earlier error while the new rows are shown.
                        show("")
                    }
                    is MarketplaceUiState.Error -> show(state.thr.message ?: state.thr.toString())
                    else -> {}
                }
            }
        }
        // savedInstanceState is null only on a first creation, so a recreated activity does not
        // start the check again.
        if (savedInstanceState == null) {
            splashViewModel.checkVersion()
        }
    }

    /** Shows the message (a newer version, an error; "" for none) above the last rows loaded. */
    private fun show(message: String) {
        // Empty parts are filtered out, so no blank line appears when either the message or the
        // rows are empty.
        screen.text = listOf(message, rows).filter { it.isNotEmpty() }.joinToString("\n")
    }
}
