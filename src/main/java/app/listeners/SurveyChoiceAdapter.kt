/*
 * Shows survey choices as radio-button rows in a RecyclerView and reports taps to an
 * OnChoiceListener. onCreateViewHolder inflates each row into a ChoiceViewHolder. onBindViewHolder
 * fills the row with the choice's looked-up label and checks it when the choice equals
 * selectedChoice. setSelectedChoice writes that shared field, either from outside or from a row
 * tap, and each bind reads it.
 */
package app.listeners

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import app.language.TextFormatter
import com.seldezo.onboarding.model.SurveyChoice
import com.ibnux.banten.R

class SurveyChoiceAdapter(
    private val choices: List<SurveyChoice>,
    private val labels: TextFormatter,
    private val listener: OnChoiceListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until a choice is set, so at first no row is checked.
     */
    private var selectedChoice: SurveyChoice? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ChoiceViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.survey_radio_choice_item, parent, false),
            this)
    }

    override fun getItemCount(): Int = choices.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        (holder as ChoiceViewHolder).bind(choices[position], listener)

    fun setSelectedChoice(choice: SurveyChoice) {
        this.selectedChoice = choice
    }

    /**
     * The view holder for a single choice item.
     */
    inner class ChoiceViewHolder(view: View, private val adapter: SurveyChoiceAdapter) :
        RecyclerView.ViewHolder(view) {

        fun bind(choice: SurveyChoice, listener: OnChoiceListener) {
            val radioButton = itemView.findViewById<RadioButton>(R.id.choiceItem)!!.apply {
                text = labels.lookupString(choice.title)
                isChecked = (choice == selectedChoice)

                // the radio button only notifies the listener, the selection is stored on item clicks
                setOnClickListener {
                    listener.onChoiceSelected(adapter, choice)
                }
            }
            // A tap on the row calls the listener and then stores the choice. Nothing here
            // requests a rebind, so the checked marks only follow the stored choice once rows are
            // bound again.
            itemView.setOnClickListener {
                listener.onChoiceSelected(adapter, choice)
                setSelectedChoice(choice)
            }
        }
    }

    interface OnChoiceListener {
        fun onChoiceSelected(adapter: SurveyChoiceAdapter, choice: SurveyChoice)
    }
}
