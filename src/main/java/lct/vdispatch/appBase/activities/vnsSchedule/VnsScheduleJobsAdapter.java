/*
 * Binds schedule jobs to rows that show the time, pickup and drop-off, each with a Go button.
 * updateData swaps in a new list and redraws every row. Pressing Go opens a confirmation dialog
 * with a note field, and Yes starts VnsScheduleGoDialog for the job last bound to that row.
 */
package lct.vdispatch.appBase.activities.vnsSchedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.models.VnsScheduleResponse;
import lct.vdispatch.appBase.utils.ActivityUtils;

public class VnsScheduleJobsAdapter extends RecyclerView.Adapter<VnsScheduleJobsAdapter.ViewHolder>
{
	/**
	 * Never null, because updateData substitutes an empty list; getItemCount and onBindViewHolder
	 * therefore need no null check.
	 */
	private ArrayList<VnsScheduleResponse> mData = new ArrayList<>();

	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		final View view = inflater.inflate(R.layout.scheduled_jobs_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position)
	{
		holder.populate(mData.get(position));
	}

	@Override
	public int getItemCount()
	{
		return mData.size();
	}

	public void updateData(ArrayList<VnsScheduleResponse> data)
	{
		// Keeps the caller's list object rather than a copy. notifyDataSetChanged rebinds all rows
		// because no per-item difference is computed.
		mData = data != null ? data : new ArrayList<VnsScheduleResponse>();
		notifyDataSetChanged();
	}

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		private final TextView mTvFromAddress;
		private final TextView mTvToAddress;
		private final TextView mTvTime;
		/**
		 * Holders are recycled, so this is reassigned in populate and always refers to the job the
		 * row currently shows.
		 */
		private VnsScheduleResponse mVns;

		public ViewHolder(View v)
		{
			super(v);
			this.mTvTime = (TextView) v.findViewById(R.id.tvTime);
			this.mTvFromAddress = (TextView) v.findViewById(R.id.tvFromAddress);
			this.mTvToAddress = (TextView) v.findViewById(R.id.tvToAddress);
			// The listener is attached once per holder and reads mVns at click time, not when the
			// holder is created.
			v.findViewById(R.id.btnGo).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleGo(v.getContext());
				}
			});
		}

		void handleGo(final Context context)
		{
			// Inflated without a parent because the AlertDialog supplies the container through
			// setView.
			View view = LayoutInflater.from(context).inflate(R.layout.dialog_vns_go_confirm, null, false);
			final TextInputEditText input = (TextInputEditText)view.findViewById(R.id.textInputEditText);

			new AlertDialog.Builder(context)
				.setTitle(R.string.act_schedule_confirm_go_title)
				.setMessage(R.string.act_schedule_confirm_go_message)
				.setView(view)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// ActivityUtils resolves the dialog's context to an Activity. The go
						// request is shown only when that is an AppCompatActivity; otherwise Yes
						// does nothing.
						final Activity activity = ActivityUtils.getActivity(context);
						if (activity instanceof AppCompatActivity)
						{
							VnsScheduleGoDialog goDialog = VnsScheduleGoDialog.create(mVns, input.getText().toString());
							goDialog.show(((AppCompatActivity)activity).getSupportFragmentManager(), "hello");
						}
					}
				})
				.show();
		}

		public void populate(VnsScheduleResponse vns)
		{
			mVns = vns;

			final String fromAddressString = vns.from != null ? vns.from.toFullAddressString() : null;
			final String toAddressString = vns.to != null ? vns.to.toFullAddressString() : null;
			final Context context = itemView.getContext();

			if (vns.dos != null)
			{
				// The pattern gives a two-digit day, an abbreviated month name, a four-digit year
				// and 24-hour time.
				mTvTime.setText(vns.dos.toString("dd MMM yyyy, HH:mm"));
			}
			else
			{
				mTvTime.setText("NA");
			}

			// A null or empty address string falls back to the not-provided text.
			mTvFromAddress.setText(TextUtils.isEmpty(fromAddressString)
				? context.getString(R.string.trip_details_address_not_provided)
				: fromAddressString);

			mTvToAddress.setText(TextUtils.isEmpty(toAddressString)
				? context.getString(R.string.trip_details_address_not_provided)
				: toAddressString);
		}
	}
}
