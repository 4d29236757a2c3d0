/*
 * Connects the first form page of the transform flow to TransformFlowViewModel. The init block
 * binds each title and input control to a model value through TextBindings, and observes
 * networkChanges, busy and progressMessage to push model changes into the view. bind() attaches
 * the continue handler, focuses the company field and selects its text after a delay. onDetached()
 * creates new TextWatchers that write edits into the model and adds them to the four inputs, and
 * onAttached() removes the instances held in the listener fields, so those fields must have been
 * assigned by onDetached() before onAttached() runs.
 */
package com.seldezo.ui.addons.transform

import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Observer
import com.lanrinex.pocid.R
import com.seldezo.platform.AppGlobals
import com.seldezo.ui.SeldezoActivityBase
import com.seldezo.ui.viewmodel.TextBindings

internal class AccountFormPage(
    activity: SeldezoActivityBase,
    view: View,
    model: TransformFlowViewModel
) : TransformPageBase(activity, view, model) {
    init {
        TextBindings.bindText(activity, findControl(R.id.page1Subtitle), model.subtitle)
        // The button gets both its text and its visibility from the model, so hiding it is a model
        // decision.
        TextBindings.bindText(activity, findControl(R.id.page1Button), model.buttonText, model.buttonVisibility)
        TextBindings.bindText(activity, findControl(R.id.page1NameTitle), model.nameTitle)
        TextBindings.bindText(activity, findControl(R.id.page1Name), model.name)
        TextBindings.bindText(activity, findControl(R.id.page1EmailTitle), model.emailTitle)
        TextBindings.bindText(activity, findControl(R.id.page1Email), model.email)
        TextBindings.bindText(activity, findControl(R.id.page1CompanyTitle), model.companyTitle)
        TextBindings.bindText(activity, findControl(R.id.page1Company), model.company)
        TextBindings.bindText(activity, findControl(R.id.page1NetworkTitle), model.networkTitle)
        TextBindings.bindText(activity, findControl(R.id.page1Network), model.network)
        // The network field is written directly on each networkChanges value, on top of the plain
        // binding above, so the model can overwrite what the user typed.
        model.networkChanges.observe(activity, object: Observer<String?> {
            override fun onChanged(s: String?) {
                (findControl(R.id.page1Network) as EditText).setText(s)
            }
        })
        TextBindings.bindText(activity, findControl(R.id.page1NetworkDomain), model.networkDomain)
        model.busy.observe(activity, object: Observer<Boolean?> {
            override fun onChanged(b: Boolean?) {
                // The non-null assertion means busy must carry true or false; posting null throws
                // here.
                setBusy(b!!)
            }
        })
        model.progressMessage.observe(activity, object: Observer<String?> {
            override fun onChanged(s: String?) {
                // The posted string is ignored; the page refreshes through updateProgressMessage()
                // instead.
                updateProgressMessage()
            }
        })
    }

    /**
     * The watchers are kept in fields so that the exact instances added to the inputs can later be
     * removed.
     */
    private lateinit var nameListener: TextWatcher
    private lateinit var emailListener: TextWatcher
    private lateinit var companyListener: TextWatcher
    private lateinit var networkListener: TextWatcher

    override fun bind() {
        (findControl(R.id.page1Button) as Button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                model.onContinue()
            }
        })
        (findControl(R.id.page1Company) as EditText).requestFocus()
        // Select the company text once the field has taken focus.
        AppGlobals.getUiRunner().submitDelayed(object: Runnable {
            override fun run() {
                // findControl may return null after the 300 ms delay, and in that case nothing is
                // selected.
                findControl<View?>(R.id.page1Company)?.let { (it as EditText).selectAll() }
            }
        }, 300)
    }

    override fun onAttached() {
        (findControl(R.id.page1Name) as EditText).removeTextChangedListener(nameListener)
        (findControl(R.id.page1Email) as EditText).removeTextChangedListener(emailListener)
        (findControl(R.id.page1Company) as EditText).removeTextChangedListener(companyListener)
        (findControl(R.id.page1Network) as EditText).removeTextChangedListener(networkListener)
    }

    override fun onDetached() {
        // Each call replaces the stored watchers with new instances, so only the latest ones can
        // be removed later.
        nameListener = TextBindings.createWatcher { model.name.value = it }
        emailListener = TextBindings.createWatcher { model.email.value = it }
        companyListener = TextBindings.createWatcher { model.company.value = it }
        networkListener = TextBindings.createWatcher { model.network.value = it }
        (findControl(R.id.page1Name) as EditText).addTextChangedListener(nameListener)
        (findControl(R.id.page1Email) as EditText).addTextChangedListener(emailListener)
        (findControl(R.id.page1Company) as EditText).addTextChangedListener(companyListener)
        (findControl(R.id.page1Network) as EditText).addTextChangedListener(networkListener)
    }

    override fun getProgressMessage(): String? {
        return model.progressMessage.value
    }
}
