/*
 * Runs sign-in requests on a background coroutine and posts the API's result code to error. login
 * stores the credentials so that a later captchaLogin can send them again with the captcha.
 */
package dev.fenvanix.client.models

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.fenvanix.client.api.FenvaNixAPI
import dev.fenvanix.client.singletons.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {

    var error = MutableLiveData<Int?>()

    private lateinit var username: String
    private lateinit var password: String

    /**
     * Must follow a login call: username and password are lateinit, so calling this first throws
     * UninitializedPropertyAccessException.
     */
    fun captchaLogin(captcha: String) {
        if (!SessionManager.appInstance.checkNetwork()) return
        viewModelScope.launch(Dispatchers.IO) {
            error.postValue(FenvaNixAPI().auth(username, password, "1", captcha))
        }
    }

    fun login(username: String, password: String) {
        if (!SessionManager.appInstance.checkNetwork()) return
        this.username = username
        this.password = password
        viewModelScope.launch(Dispatchers.IO) {
            error.postValue(FenvaNixAPI().auth(username, password))
        }
    }
}
