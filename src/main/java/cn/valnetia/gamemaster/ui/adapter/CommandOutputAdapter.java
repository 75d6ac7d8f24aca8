/*
 * Runs an external command on a background executor and shows its standard output in a ListView,
 * one line per row, kept in a circular queue sized by maxLines. runCommand starts a CommandTask
 * only when none is active. The task clears the queue on the UI thread, reads lines in the
 * background and publishes each one, and the UI thread appends it, refreshes the list and may
 * scroll to the end. When the task ends or is cancelled it clears currentTask, which lets the next
 * runCommand start, and tells the listener whether it was cancelled.
 */
package cn.valnetia.gamemaster.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.common.task.TaskExecutors;
import com.dalvolin.common.util.CircularQueue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CommandOutputAdapter extends BaseAdapter {

	public interface OnResultListener {
		void onResult(boolean cancelled);
	}

	private final Context context;
	private final ListView listView;
	private final CircularQueue<String> lines;
	/**
	 * Non-null while a command runs and acts as the busy flag for runCommand; it is reset only by
	 * clearCurrentTask on the UI thread.
	 */
	private CommandTask currentTask;
	private final boolean autoScroll;
	private final OnResultListener listener;

	public CommandOutputAdapter(Context context, ListView listView, int maxLines, boolean autoScroll, OnResultListener listener) {
		this.context = context;
		this.listView = listView;
		this.autoScroll = autoScroll;
		this.listener = listener;
		this.lines = new CircularQueue<String>(maxLines);
	}

	/**
	 * A call made while a task is active is dropped, so two commands never write into the same
	 * queue at once.
	 */
	public void runCommand(String... cmdAndArgs) {
		if (this.currentTask != null)
			return;
		this.currentTask = new CommandTask();
		this.currentTask.executeOnExecutor(TaskExecutors.getExecutor(), cmdAndArgs);
	}

	public void cancelCommand() {
		if (this.currentTask != null && !this.currentTask.isCancelled()) {
			// With cancel(true) the worker thread is interrupted, and AsyncTask then calls
			// onCancelled instead of onPostExecute, so the listener receives onResult(true).
			this.currentTask.cancel(true);
		}
	}

	@Override
	public int getCount() {
		return this.lines.size();
	}

	@Override
	public Object getItem(int position) {
		return this.lines.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every row is a plain TextView built here, so any convertView can be cast and reused.
		String s = this.lines.get(position);
		TextView textView;
		if (convertView == null) {
			textView = new TextView(this.context);
		} else {
			textView = (TextView) convertView;
		}
		textView.setText(s);
		return textView;
	}

	private class CommandTask extends AsyncTask<String, String, Void> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts, so output from the previous
			// command is gone before the first new line arrives.
			CommandOutputAdapter.this.lines.clear();
			CommandOutputAdapter.this.notifyDataSetChanged();
		}

		protected Void doInBackground(String... cmdAndArgs) {
			return runProcess(cmdAndArgs);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			appendLine(values);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			finishTask(aVoid);
		}

		@Override
		protected void onCancelled(Void aVoid) {
			finishCancelled(aVoid);
		}

		protected Void runProcess(String... cmdAndArgs) {
			Process process = null;
			BufferedReader reader = null;
			try {
				process = new ProcessBuilder(cmdAndArgs).start();
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String s;
				// Only standard output is read; isCancelled is checked before each readLine, so a
				// cancel takes effect at the next line, and a null line at end of stream ends the
				// loop.
				while (!isCancelled() && (s = reader.readLine()) != null) {
					this.publishProgress(s);
				}
			} catch (IOException e) {
				// A failure to start or read the process is only printed, and unless cancelled the
				// task still ends through onPostExecute with onResult(false).
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignored) {
					}
				}
				if (process != null) {
					// Runs on normal exit as well as on cancel or error, so a process still
					// running when reading stops is killed.
					process.destroy();
				}
			}
			return null;
		}

		protected void appendLine(String... values) {
			// Each publishProgress call passes exactly one line, so only values[0] is used.
			CommandOutputAdapter.this.lines.offer(values[0]);
			CommandOutputAdapter.this.notifyDataSetChanged();
			if (CommandOutputAdapter.this.autoScroll) {
				CommandOutputAdapter.this.listView.smoothScrollToPosition(CommandOutputAdapter.this.lines.size());
			}
		}

		protected void finishTask(Void aVoid) {
			this.clearCurrentTask();
			if (CommandOutputAdapter.this.listener != null) {
				CommandOutputAdapter.this.listener.onResult(false);
			}
		}

		protected void finishCancelled(Void aVoid) {
			this.clearCurrentTask();
			if (CommandOutputAdapter.this.listener != null) {
				CommandOutputAdapter.this.listener.onResult(true);
			}
		}

		private void clearCurrentTask() {
			// The identity check keeps this task from clearing a field that already points to
			// another task.
			if (CommandOutputAdapter.this.currentTask == this) {
				CommandOutputAdapter.this.currentTask = null;
			}
		}
	}
}
