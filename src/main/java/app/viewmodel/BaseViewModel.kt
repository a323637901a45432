/*
 * Shared ViewModel base that gives subclasses a TextFormatter as repository.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import app.language.TextFormatter

abstract class BaseViewModel(protected val repository: TextFormatter): ViewModel()
