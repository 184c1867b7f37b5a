/*
 * Binds each recording to a list row with play and stop controls, a seek bar for the active item
 * and a trailing menu or select icon, and passes row taps and seek gestures to listeners the
 * caller sets. Rows are recycled. The ViewHolder stored in each row's tag caches the child views
 * and any pending highlight animation, and getView resets all visual state on every bind so
 * nothing carries over from an item the row showed before. The adapter-wide seeking flag is raised
 * while the user drags any seek bar, and it stops getView from moving the thumb. Items flagged
 * ready get a one-time highlight flash.
 */
package com.tallevel.voicechanger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallevel.voicechanger.kids.R;

import java.io.File;
import java.util.List;

public class RecordingsAdapter extends ArrayAdapter<TrackItem>{
	public List<TrackItem> items;
	/**
	 * Any of these may be null; each click handler checks before calling.
	 */
	public RowActionListener playListener,stopListener,moreListener;
	public SeekListener seekListener;
	/**
	 * selectMode only swaps the row's trailing icon. seeking is shared by all rows and is true
	 * only between the start and end of a drag.
	 */
	public boolean selectMode = false, seeking = false;
	
	public RecordingsAdapter(Context context, List<TrackItem> items) {
		// The row layout and title view id go to ArrayAdapter, while getView below inflates the
		// same layout itself and fills every view.
		super(context, R.layout.activity_saved_recordings_row, R.id.titleTextView, items);
		this.items = items;
	}
	
	public void setPlayListener(RowActionListener playListener){
		this.playListener = playListener;
	}
	
	public void setSeekListener(SeekListener seekListener){
		this.seekListener = seekListener;
	}
	
	public void setSelectMode(boolean selectMode){
		this.selectMode = selectMode;
	}
	
	public void setStopListener(RowActionListener stopListener){
		this.stopListener = stopListener;
	}
	
	public void setMoreListener(RowActionListener moreListener){
		this.moreListener = moreListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {      
	    View row = convertView;
	    if(row == null){
	    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(R.layout.activity_saved_recordings_row, parent, false);
	    }     
	    
    	// Caching the holder in the tag means findViewById runs once per inflated row, and a
    	// recycled row arrives with its holder already attached.
    	ViewHolder holder = (ViewHolder) row.getTag();

    	if (holder == null){
    		holder = new ViewHolder(row);
    		row.setTag(holder);
    	}
		
		final TrackItem item = this.getItem(position);
	    final View rowView = row;
		
	    holder.playLayout.setVisibility(item.isActive() ? View.GONE : View.VISIBLE);
		holder.stopLayout.setVisibility(item.isActive() ? View.VISIBLE : View.GONE);
		// The seek bar shows only for the active item with a non-negative getPosition. That
		// visibility then decides below whether the title is limited to one line and the subtitle
		// is hidden.
		holder.seekBar.setVisibility(item.isActive() && item.getPosition() >= 0 ? View.VISIBLE : View.GONE);
		
		// During a drag the thumb is left where the user put it; a refresh would otherwise snap it
		// back to the playback point.
		if (item.isActive() && !seeking){
			int progress;
			if (item.getPosition() == 0){
				progress = 0;
			} else {
				// getPosition acts as the total and getProgress as the current point. For example,
				// max 100, getProgress 3000 and getPosition 12000 give 25. The clamp keeps a point
				// past the total at max, and a zero total is handled above to avoid dividing by
				// zero.
				progress = (int) ((float) holder.seekBar.getMax() * item.getProgress() / item.getPosition());
				progress = Math.min(holder.seekBar.getMax(), progress);
			}
			
			holder.seekBar.setProgress(progress);
		}
		
		holder.titleView.setMaxLines((holder.seekBar.getVisibility() == View.VISIBLE ? 1 : Integer.MAX_VALUE));
		holder.titleView.setText(item.getLabel());
		holder.subtitleView.setText(new File(item.getName()).getName());
		holder.subtitleView.setVisibility(holder.seekBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		holder.moreIcon.setImageResource(selectMode ? R.drawable.select_row : R.drawable.more_options_row);
		
		// Handlers are set again on every bind because a recycled row's old handlers would still
		// capture the item it showed before.
		holder.playButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (playListener != null) playListener.onAction(item);
			}
		});
		
		holder.stopButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (stopListener != null) stopListener.onAction(item);
			}
		});
		
		holder.moreButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (moreListener != null) moreListener.onAction(item);
			}
		});
		
		holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
		        seeking = false;
		        if (seekListener != null && seekBar.getMax() > 0){
		        	// This is the inverse of the mapping in getView: a total of 12000 with
		        	// progress 25 of max 100 gives 3000, clamped to the total. The point is
		        	// written into the item before onSeek so the listener reads it from there.
		        	int positionMs = (int) ((float) item.getPosition() * seekBar.getProgress() / seekBar.getMax());
		        	positionMs = Math.min(item.getPosition(), positionMs);
		        	
		        	item.setProgress(positionMs);
		        	seekListener.onSeek(item);
		        }
		    }
		 
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    	seeking = true;
		    }
		 
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    }
		});
		
		//Highlight new items
		
		row.setBackgroundResource(R.drawable.shape_row_background_original);
		
		// A recycled row can still carry the transition background and a pending reverse from its
		// previous item. The background is reset above and the runnable removed here so it cannot
		// fade a different item.
		if (holder.transitionRunnable != null){
			row.removeCallbacks(holder.transitionRunnable);
			holder.transitionRunnable = null;
		}
		
		if (item.isReady()){
			// The flag is consumed so the highlight plays only on the first bind after it is set,
			// not again on every scroll.
			item.setReady(false);
			
			holder.transitionRunnable = new Runnable() {
				@Override
				public void run() {
					// The type is checked because by the time this runs the row's background may
					// have been replaced.
					Drawable background = rowView.getBackground();
					if (background instanceof TransitionDrawable){
						((TransitionDrawable) background).reverseTransition(750);
					}
				}
			};
			
			// startTransition(0) jumps straight to the highlighted layer. After 750 ms the
			// runnable reverses it, fading back over another 750 ms. The cast assumes this
			// drawable resource is a TransitionDrawable.
			row.setBackgroundResource(R.drawable.transition_new_row);
			TransitionDrawable backgroundTransition = (TransitionDrawable) rowView.getBackground();
			backgroundTransition.startTransition(0);
			row.postDelayed(holder.transitionRunnable, 750);
		}
	    
	    return row;
	}
	
	/**
	 * Non-static so the constructor can reach the adapter's getContext for the font.
	 */
	class ViewHolder {
		TextView titleView, subtitleView;
		ImageButton playButton, stopButton, moreButton;
		FrameLayout playLayout, stopLayout;
		ImageView moreIcon;
		SeekBar seekBar;
		Runnable transitionRunnable = null;
		
	    ViewHolder(View v){
	    	titleView = (TextView) v.findViewById(R.id.titleTextView);
	    	subtitleView = (TextView) v.findViewById(R.id.subtitleTextView);
	    	
	    	playButton = (ImageButton) v.findViewById(R.id.playImageButton);
	    	playLayout = (FrameLayout) v.findViewById(R.id.playButtonLayout);
	    	
	    	stopButton = (ImageButton) v.findViewById(R.id.stopImageButton);
	    	stopLayout = (FrameLayout) v.findViewById(R.id.stopButtonLayout);
	    	
	    	moreButton = (ImageButton) v.findViewById(R.id.moreImageButton);
	    	moreIcon = (ImageView) v.findViewById(R.id.moreImageView);
	    	
	    	seekBar = (SeekBar) v.findViewById(R.id.seekBar);
	    	
	    	// The kids font is set once per inflated row rather than on every bind.
	    	if (AppConfig.kidsEdition){
				titleView.setTypeface(FontCache.getTypeface("kids.ttf", getContext()));
				subtitleView.setTypeface(FontCache.getTypeface("kids.ttf", getContext()));
			}
	    }
	    
	}
	
	/**
	 * Receives the item bound to the row whose button was tapped.
	 */
	public interface RowActionListener{
		void onAction(TrackItem item);
	}
	
	/**
	 * Receives the item after its progress has been set to the chosen point.
	 */
	public interface SeekListener{
		void onSeek(TrackItem item);
	}
}
