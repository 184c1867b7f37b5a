/*
 * Renders effect rows and the "get more effects" row in a list, using a cached view holder per
 * row. Each bind shows play or stop by the item's active flag and maps the item's current/max
 * values onto the seek bar. It also wires the buttons to the listeners set on the adapter.
 * Dragging the seek bar sets the shared seeking flag so binds don't move the thumb. Releasing it
 * maps the thumb back into the item's value and notifies the seek listener.
 */
package com.tallevel.voicechanger;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallevel.voicechanger.kids.R;

import java.util.List;

/**
 * List adapter to display the effects
 */
public class EffectsAdapter extends ArrayAdapter<EffectItem> {
	/**
	 * The same list object handed to ArrayAdapter, so changes made through either reference are
	 * seen by both.
	 */
	public List<EffectItem> effects;

	public EffectActionListener onPlayListener;
	public EffectActionListener onStopListener;
	public EffectActionListener onMoreListener;
	public EffectSeekListener seekListener;
	public Runnable moreEffectsAction;

	/**
	 * selectMode swaps the row's more icon for a select icon. seeking is shared by all rows and
	 * stays true while any thumb is being dragged.
	 */
	public boolean selectMode = false, seeking = false;

	/**
	 * Caches the row's view lookups on first bind; in the kids edition it also sets the title font
	 * and hides the more-effects icons once.
	 */
	class EffectViewHolder {
		LinearLayout effectLayout;
		ImageView backgroundImage;

		FrameLayout moreEffectsLayout;
        LinearLayout moreEffectsIconsLayout;
        TextView moreEffectsText;

		ImageView iconImage;
		TextView titleText;
		ImageView playIcon;
		ImageButton playButton;
		FrameLayout playButtonLayout;
		ImageView stopIcon;
		ImageButton stopButton;
		FrameLayout stopButtonLayout;
		ImageView moreIcon;
		ImageButton moreButton;
		SeekBar seekBar;

		EffectViewHolder(View v){
			effectLayout = (LinearLayout) v.findViewById(R.id.effect_layout);
			backgroundImage = (ImageView) v.findViewById(R.id.effect_background);

			moreEffectsLayout = (FrameLayout) v.findViewById(R.id.get_more_effects_layout);
			moreEffectsIconsLayout = (LinearLayout) v.findViewById(R.id.get_more_effects_icons_layout);
			moreEffectsText = (TextView) v.findViewById(R.id.moreEffectsTextView);

			iconImage = (ImageView) v.findViewById(R.id.iconImageView);
			titleText = (TextView) v.findViewById(R.id.titleTextView);

			playIcon = (ImageView) v.findViewById(R.id.playImageView);
			playButton = (ImageButton) v.findViewById(R.id.playImageButton);
			playButtonLayout =  (FrameLayout) v.findViewById(R.id.playButtonLayout);

			stopIcon = (ImageView) v.findViewById(R.id.stopImageView);
			stopButton = (ImageButton) v.findViewById(R.id.stopImageButton);
			stopButtonLayout =  (FrameLayout) v.findViewById(R.id.stopButtonLayout);

			moreIcon = (ImageView) v.findViewById(R.id.moreImageView);
			moreButton = (ImageButton) v.findViewById(R.id.moreImageButton);

			seekBar = (SeekBar) v.findViewById(R.id.seekBar);

			if (AppConfig.kidsEdition){
				titleText.setTypeface(FontCache.getTypeface("kids.ttf", getContext()));
				moreEffectsIconsLayout.setVisibility(View.GONE);
			}
		}
	}

	public interface EffectActionListener{
		public void onAction(EffectItem effectItem);
	}
	
	public interface EffectSeekListener{
		public void onSeek(EffectItem effectItem);
	}
	
	public void updateSeekBar(SeekBar seekBar, EffectItem effectItem){
		if (seekBar == null || effectItem == null) return;
		
		// Shown only while the item is active and maxValue is non-negative, so a negative maximum
		// hides the bar.
		seekBar.setVisibility(effectItem.isActive() && effectItem.getMaxValue() >= 0? View.VISIBLE : View.GONE);
		if (effectItem.isActive() && !seeking){
			int progress = 0;
			
			// A maximum of 0 gives no ratio to compute, so the bar is drawn full when a slider is
			// used and empty otherwise, avoiding a division by zero.
			if (effectItem.getMaxValue() == 0){
				if (effectItem.sliderEnabled){
					progress = seekBar.getMax();
				}
			}
			else{
				// Scales value to bar: bar max 100, current 30, item max 120 gives 25; the min
				// caps a current value above the item max at the bar's end.
				progress = (int) ((float) seekBar.getMax() * (float) effectItem.getCurrentValue() / (float) effectItem.getMaxValue());
				progress = Math.min(seekBar.getMax(), progress);
			}
			
			seekBar.setProgress(progress);
		}
	}
	
	public EffectsAdapter(Context context, List<EffectItem> objects) {
		// Row layout and title view are given to ArrayAdapter, but getView below does all the
		// binding itself.
		super(context, R.layout.activity_main_row, R.id.titleTextView, objects);
		this.effects = objects;
	}
	
	public void setPlayListener(EffectActionListener listener){
		this.onPlayListener = listener;
	}
	
	public void setSeekListener(EffectSeekListener listener){
		this.seekListener = listener;
	}

	public void setMoreEffectsListener(Runnable taskAction){
		this.moreEffectsAction = taskAction;
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}
	
	public void setStopListener(EffectActionListener listener){
		this.onStopListener = listener;
	}

	public void setMoreListener(EffectActionListener listener){
		this.onMoreListener = listener;
	}
	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row keeps its holder in the tag, so lookups run only when a row is first
		// inflated.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.activity_main_row, parent, false);
		}

		EffectViewHolder holder = (EffectViewHolder) row.getTag();

		if (holder == null) {
			holder = new EffectViewHolder(row);
			row.setTag(holder);
		}

		final EffectItem effectItem = getItem(position);

		// Items with groupId above 0 show the effect layout; others, such as EffectItem.empty with
		// -1, show only the more-effects layout.
		holder.effectLayout.setVisibility(effectItem.groupId > 0 ? View.VISIBLE : View.GONE);
		holder.moreEffectsLayout.setVisibility(holder.effectLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

		if (holder.moreEffectsLayout.getVisibility() == View.VISIBLE){
			holder.moreEffectsText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (moreEffectsAction != null){
						moreEffectsAction.run();
					}
				}
			});
		}
		else {
			holder.playButtonLayout.setVisibility(effectItem.isActive() ? View.GONE : View.VISIBLE);
			holder.stopButtonLayout.setVisibility(!effectItem.isActive() ? View.GONE : View.VISIBLE);
			updateSeekBar(holder.seekBar, effectItem);
			// A single title line leaves room for the visible seek bar; otherwise the title may
			// wrap freely.
			holder.titleText.setMaxLines(holder.seekBar.getVisibility() == View.VISIBLE ? 1 : Integer.MAX_VALUE);
			// groupId is passed as a string resource id, so it must name a valid string for every
			// effect row.
			holder.titleText.setText(effectItem.getGroupId());
			holder.iconImage.setImageResource(effectItem.getIconRes());
			holder.moreIcon.setImageResource(this.selectMode ? R.drawable.select_row : R.drawable.more_options_row);

			// Listeners are re-registered on every bind and capture this position's item, so a
			// recycled row acts on its current item rather than on the one it showed before.
			holder.playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onPlayListener != null) {
						onPlayListener.onAction(effectItem);
					}
				}
			});
			holder.stopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onStopListener != null) {
						onStopListener.onAction(effectItem);
					}
				}
			});
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onMoreListener != null) {
						onMoreListener.onAction(effectItem);
					}
				}
			});

			holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					seeking = true;
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					seeking = false;

					// Maps the thumb back to a value: progress 25 of 100 with item max 120 gives
					// 30. The bar-max check avoids a division by zero, and the min caps rounding
					// at the item maximum.
					if (seekListener != null && seekBar.getMax() > 0) {
						int newValue = (int) ((float) effectItem.getMaxValue() * (float) seekBar.getProgress() / (float) seekBar.getMax());
						newValue = Math.min(effectItem.getMaxValue(), newValue);

						effectItem.setCurrentValue(newValue);

						seekListener.onSeek(effectItem);
					}
				}
			});
		}

		// The tint is applied only when the item has one, since -1 marks no tint.
		if (effectItem.getTintColor() != -1){
			holder.backgroundImage.setColorFilter(effectItem.getTintColor(), PorterDuff.Mode.MULTIPLY);
		}

		return row;
	}
}
