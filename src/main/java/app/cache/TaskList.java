/*
 * When run, calls complete on each ContactImageTask in the stored list, in order; the list is kept
 * by reference.
 */
package app.cache;

import com.seldezo.core.Action;

import java.util.ArrayList;

public final class TaskList implements Action {

	public final ArrayList tasks;

	public TaskList(ArrayList tasks) {
		this.tasks = tasks;
	}

	@Override
	public final void run() {
		for (ContactImageTask task : (ArrayList<ContactImageTask>) tasks) {
			task.complete();
		}
	}
}
