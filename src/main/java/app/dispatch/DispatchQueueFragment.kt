/*
 * Shows one call of the dispatch queue, chosen by the call id stored in the fragment arguments.
 * onCreateView fetches the activity-scoped DispatchCallViewModel and observes its items.
 * bindSelectedCall finds the CallInfoViewModel with the matching id and wires its LiveData to the
 * profile image, name, time, accept button and level meter. One call is bound at a time: switching
 * detaches the old call and removes its observers before attaching the new one, and onDestroyView
 * unbinds as well.
 */
package app.dispatch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.ibnux.banten.R
import com.seldezo.ui.LevelMeterView
import com.seldezo.ui.ProfileImageView

class DispatchQueueFragment:Fragment()
{
	companion object
	{
		/**
		 * A page of the call queue for the call with this id (EXTRA_CALL_ID).
		 */
		fun new(callId: Long): DispatchQueueFragment = DispatchQueueFragment().apply {
			// bindSelectedCall reads this key back to pick the page's call.
			arguments = Bundle().apply { putLong("com.seldezo.dispatch.EXTRA_CALL_ID", callId) }
		}

		// Example: items holding calls 5 and 7 with id 7 selects the second; an id absent from the
		// list leaves viewModel null, which unbinds the current call and binds nothing.
		fun bindSelectedCall(subject: DispatchQueueFragment)
		{
			var viewModel: CallInfoViewModel? = null
			val instance = subject.viewModel
			
			if (instance != null)
			{
				val list: List<CallInfoViewModel>? = instance.items?.getValue() as List<CallInfoViewModel>?
				if (list != null)
					for (callInfoViewModel in list)
					{
						val bundle = subject.getArguments()
						// Missing arguments fall back to id 0.
						val id = if (bundle != null) bundle.getLong("com.seldezo.dispatch.EXTRA_CALL_ID") else 0L
						if (callInfoViewModel.call.id == id)
						{
							viewModel = callInfoViewModel
							break
						}
					}
			}
			
			// Same call as before, including both null: refresh only, without rebinding observers.
			if (viewModel == subject.selectedCall)
			{
				val selectedCall = subject.selectedCall
				if (selectedCall != null)
				{
					selectedCall.refresh()
				}
			} else
			{
				subject.unbindCall()
				if (viewModel != null)
				{
					// Paired with detach in unbindCall.
					viewModel.attach()
				}
				subject.selectedCall = viewModel
				if (viewModel != null)
				{
					val view = subject.getView()
					if (view != null)
					{
						val asSeldezoView = view.findViewById<ProfileImageView>(R.id.call_queue_profile)
						viewModel.imageLiveData.observe(subject.getViewLifecycleOwner(), UiObserver(asSeldezoView, 0))
						
						val asSeldezoView2 = view.findViewById<TextView>(R.id.call_queue_name)
						// Each view is first set from the current value, then observed for later
						// changes.
						asSeldezoView2.text = viewModel.titleLiveData.getValue() as CharSequence?
						viewModel.titleLiveData.observe(subject.getViewLifecycleOwner(), TaggedObserver(asSeldezoView2, 0))
						
						val asSeldezoView3 = view.findViewById<TextView>(R.id.call_queue_time)
						asSeldezoView3.text = viewModel.timeLiveData.getValue() as CharSequence?
						viewModel.timeLiveData.observe(subject.getViewLifecycleOwner(), ActivityMenuObserver(asSeldezoView3, 0))
						
						val asSeldezoView4 = view.findViewById<Button>(R.id.call_queue_accept_btn)
						asSeldezoView4.text = viewModel.statusLiveData.getValue() as CharSequence?
						val `val` = viewModel.activeLiveData.getValue() as Boolean?
						asSeldezoView4.setEnabled(`val` ?: true)
						viewModel.statusLiveData.observe(subject.getViewLifecycleOwner(), TargetObserver(asSeldezoView4, 0))
						viewModel.activeLiveData.observe(subject.getViewLifecycleOwner(), VisibilityObserver(asSeldezoView4, 0))
						
						val asSeldezoView5 = view.findViewById<LevelMeterView>(R.id.call_queue_level)
						// 0 and 4 are View.VISIBLE and View.INVISIBLE, matching kind 0 of
						// VisibilityObserver2 observed below.
						asSeldezoView5.visibility = if (viewModel.loadingLiveData.getValue() == true) 0 else 4
						viewModel.loadingLiveData.observe(subject.getViewLifecycleOwner(), VisibilityObserver2(asSeldezoView5, 0))
						viewModel.progressLiveData.observe(subject.getViewLifecycleOwner(), EventObserver(asSeldezoView5, 0))
						asSeldezoView4.setOnClickListener(ViewModelClickListener(viewModel))
					}
				}
			}
		}
	}
	
	/**
	 * Activity-scoped, so all queue pages share one instance.
	 */
	private var viewModel: DispatchCallViewModel? = null
	private var selectedCall: CallInfoViewModel? = null
	
	/**
	 * Detaches the call and removes every observer bindSelectedCall added; does nothing with no
	 * selection.
	 */
	private fun unbindCall()
	{
		val call = this.selectedCall ?: return
		
		call.detach()
		call.statusLiveData.removeObservers(getViewLifecycleOwner())
		call.activeLiveData.removeObservers(getViewLifecycleOwner())
		call.timeLiveData.removeObservers(getViewLifecycleOwner())
		call.titleLiveData.removeObservers(getViewLifecycleOwner())
		call.imageLiveData.removeObservers(getViewLifecycleOwner())
		call.loadingLiveData.removeObservers(getViewLifecycleOwner())
		call.progressLiveData.removeObservers(getViewLifecycleOwner())
		
		selectedCall = null
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
	{
		// Any RuntimeException here, including a failed cast of the activity, leaves viewModel
		// null and the fragment returns no view.
		viewModel = try
		{
			ViewModelProvider(activity as ViewModelStoreOwner).get(DispatchCallViewModel::class.java)
		} catch (e: RuntimeException)
		{
			null
		}?.also { viewModel ->
			val items = viewModel.items
			items?.observe(getViewLifecycleOwner(), FragmentObserver(this, 0))
		} ?: return null
		
		return inflater.inflate(R.layout.dispatch_queue_item, container, false)
	}
	
	override fun onDestroyView()
	{
		// Once viewModel is null, a later bind matches no call and does nothing.
		view?.findViewById<ProfileImageView>(R.id.call_queue_profile)?.reset()
		unbindCall()
		viewModel = null
		super.onDestroyView()
	}
}
