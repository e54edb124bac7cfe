/*
 * Empty abstract AndroidX ViewModel subclass adding no members or behavior.
 */
package com.welrolin.jncworld.ui.base

import androidx.lifecycle.ViewModel

abstract class BaseViewModel : ViewModel()
