/*
 * Collects a four-character entry for the device held in DeviceCache, encrypts it with a key cut
 * from the device uuid and passes it to DeviceController.getWithParam. When the reply's message is
 * JSON with a token, the token is saved under the uuid and the device is marked checked. The
 * screen closes after a failure or any non-null reply.
 */
package com.galsaza.view.pagesmsccontent.menu.view

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.ConvertUtils
import com.velraria.setup.util.AesEncryptor
import com.ui.statusbar.StatusBarHelper
import com.galsaza.action.DeviceController
import com.galsaza.action.log.debug.DebugLog
import com.galsaza.utils.devicecache.DeviceCache
import com.galsaza.utils.http.EmptyCallback
import com.galsaza.utils.http.HttpResult
import com.zoundindustries.marshallvoice.R

import config.ThemeColors

import kotlinx.android.synthetic.main.activity_enter_pin.*

import org.json.JSONObject

class EnterPINActivity : AppCompatActivity() {

    /**
     * Hex-encodes the typed text, passes it with the given value to AesEncryptor.encrypt, then
     * hex-encodes the returned string's bytes; the pin parameter receives the uuid-derived key
     * from submitPin.
     */
    private fun encryptPin(pin: String): String {
        return AesEncryptor.encrypt(ConvertUtils.bytes2HexString(edit_pin.text.toString().toByteArray()), "", pin, "").run {
            ConvertUtils.bytes2HexString(toByteArray())
        }
    }

    private fun applyColors() {
        tv_title.setTextColor(ThemeColors.titleTextColor)
        edit_pin.setTextColor(ThemeColors.inputTextColor)
        edit_pin.setHintTextColor(ThemeColors.hintTextColor)
    }

    private fun setupListeners() {
        button.isEnabled = false
        edit_pin.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.run {
                    // Only exactly four characters enable the button; three or five keep it
                    // disabled.
                    button.isEnabled = length == 4
                } ?: run {
                    button.isEnabled = false
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        button.setOnClickListener {
            submitPin()
        }
    }

    fun submitPin() {
        DeviceCache.getCurrentDevice()?.let {
            button.isEnabled = false
            val uuid: String = it.devStatus?.uuid ?: ""
            // A uuid under 16 characters cannot supply the key, so the button is re-enabled and
            // nothing is sent; with no current device nothing happens at all.
            if (uuid.length < 16) {
                button.isEnabled = true
                return@let
            }
            val key = uuid.substring(0, 16)
            DeviceController.getWithParam(it, encryptPin(key), object : EmptyCallback() {
                override fun onFailure(e: java.lang.Exception?) {
                    DebugLog.logInfo("Device", "setAccessPIN:onFailure:e=$e")
                    finish()
                }

                override fun onSuccess(result: Any?) {
                    // A null result returns before the try block, so finish is not reached.
                    result ?: return
                    val message = (result as HttpResult).message
                    DebugLog.logInfo("Device", "setAccessPIN:onSuccess:result=${message}")
                    try {
                        val json = JSONObject(message)
                        if (json.has("token")) {
                            val token = json.getString("token")
                            DeviceCache.saveToken(uuid, token)
                            it.checkAccessPin = true
                        }
                    } catch (ignored: Exception) {
                    } finally {
                        // Runs even when the message is not JSON or lacks a token.
                        finish()
                    }
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before applyColors and setupListeners reach its views through the
        // synthetic imports.
        setContentView(R.layout.activity_enter_pin)
        StatusBarHelper.setup(this, 40)
        applyColors()
        setupListeners()
    }
}
