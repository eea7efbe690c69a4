/*
 * Lays out a cover-flow carousel on top of KeyFrameCarousel by building one key frame per item
 * slot. The item size is either fixed, by the itemWidth and itemHeight attributes or by
 * setItemSize, or chosen at each layout from CarouselItemSize breakpoints. Those breakpoints
 * arrive as XML children through addView, or are the four defaults from onFinishInflate. When the
 * layout changes, onLayout resolves the size through getItemAt, builds the frames left of a centre
 * frame, mirrors them to the right, offsets them into view coordinates and passes one rectangle
 * per frame to setKeyFrames.
 */
package com.pv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.pv.carousel.Carousel;
import com.pv.carousel.FlowCarousel;
import com.pv.carousel.KeyFrameCarousel;

import java.util.LinkedList;
import java.util.List;

public class CoverFlowCarousel extends KeyFrameCarousel<Adapter> {
	private boolean fixedItemSize;
	private List<CarouselItemSize> itemSizes;
	
	public CoverFlowCarousel(Context context,AttributeSet attrs) {
		super(context, attrs);
		
		this.itemSizes = new LinkedList<CarouselItemSize>();
		this.fixedItemSize=false;
		// Both attributes must be positive or neither; the |= leaves fixedItemSize true only when
		// itemWidth is positive.
		if((this.fixedItemSize |= attrs.getAttributeIntValue(null, "itemWidth", 0)>0) != attrs.getAttributeIntValue(null, "itemHeight", 0)>0)
			throw new IllegalArgumentException("Must specify both itemWidth and itemHeight or neither.");
		
		if(!dispatchVisibleRange())
			throw new IllegalArgumentException("Vertical not supported");
		setMinimumHeight(this.fixedItemSize?getItemHeight()*2:0);
	}
	@Override
	public void addView(View child,ViewGroup.LayoutParams params) {
		// Size children are only collected and are never attached as views, so the null params
		// from generateLayoutParams go unread.
		if(child instanceof CarouselItemSize) {
			this.itemSizes.add((CarouselItemSize)child);
			scheduleLayout();
		} else
			throw new IllegalArgumentException("Children of CoverFlowCarousels must be ImageSizes.");
	}
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet ignored) {
		return null;
	}
	
	@Override
	protected void onFinishInflate() {
		
		if(this.fixedItemSize && !this.itemSizes.isEmpty())
			throw new IllegalArgumentException("Cannot specify both an item size (itemWidth and itemHeight) and use nested CarouselItemSize elements.");
		else if(!this.fixedItemSize && this.itemSizes.isEmpty()) {
			/*Default sizes*/
			this.itemSizes.add(new CarouselItemSize(getContext(), 0, 0, 0));
			// These defaults map heights 0, 125, 400 and 2048 to square items of 0, 125, 200 and
			// 1024.
			this.itemSizes.add(new CarouselItemSize(getContext(), 125, 125, 125));
			this.itemSizes.add(new CarouselItemSize(getContext(), 400, 200, 200));
			this.itemSizes.add(new CarouselItemSize(getContext(), 2048, 1024, 1024));
		}
	}
	
	protected void getItemAt(int width,int height) {
		if(!this.fixedItemSize && !this.itemSizes.isEmpty()) {
			CarouselItemSize d1=null;
			CarouselItemSize d2=null;

			for(CarouselItemSize d : this.itemSizes) {
				// d1 is the breakpoint with the largest atHeight not above the height, and d2 the
				// one with the smallest atHeight not below it. When two breakpoints share an
				// atHeight, the earlier one in the list is kept.
				if(d.atHeight <= height && (d1==null || d1.atHeight<d.atHeight))
					d1=d;
				if(d.atHeight >= height && (d2==null || d2.atHeight>d.atHeight))
					d2=d;
			}
			
			if(d1!=null && d2!=null && d1.atHeight!=d2.atHeight) {
				int deltaD = d2.atHeight-d1.atHeight;
				int deltaW = d2.width-d1.width;
				int deltaH = d2.height-d1.height;
				// This interpolates linearly: with the defaults and a height of 262, width = 125 +
				// (137*75)/275 = 162, and the height comes out the same. A height on a breakpoint
				// or past the last one takes that breakpoint's size.
				width = d1.width + ((height - d1.atHeight)*deltaW)/deltaD;
				height = d1.height + ((height - d1.atHeight)*deltaH)/deltaD;
			} else if(d1!=null) {
				width = d1.width;
				height = d1.height;
			} else if(d2!=null) {
				width = d2.width;
				height = d2.height;
			} else
				return;
							
			// Calling the base method directly keeps fixedItemSize false, so the next layout can
			// pick a new size.
			super.setItemSize(width, height);
		}
	}
	
	@Override
	public void setItemSize(int width,int height) {
		// Any outside call pins the size and turns off the breakpoint lookup in getItemAt.
		this.fixedItemSize=true;
		
		super.setItemSize(width, height);
	}
		
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		if(changed) {
			getItemAt(right - left, bottom - top);
			
			// Sizes are rounded down to even so their halves are exact. For a 162-wide item in a
			// 480-wide view, step = 65 and angledStep = 81. That gives count = 5 +
			// ((480-162)/130)*2 = 9 and maxIndex = 4, which is at least 4 so the four frames
			// filled one by one below exist.
			final int itemWidth=getItemWidth()&~1;
			final int itemHeight=getItemHeight()&~1;
			final int step = ((itemWidth*2/5)|1); //shift to odd number
			final int angledStep = (itemWidth/2)|1; //shift to odd number
			final int count=5+((right-left-itemWidth)/(step*2))*2;
			final int maxIndex=(count<9?9:count)/2;
			final int childOverlap = (right-left)/2;
			final int imageHeightCenter = getPaddingTop()+(itemHeight/2);
			final int itemWidth2 = itemWidth/2;
			final int itemHeight2 = itemHeight/2;
			
			// Frames run from 0 to 2*maxIndex with the centre at maxIndex. The centre's two
			// rectangles sit on the origin at 80% and at full item size.
			FlowCarousel.FlowKeyFrame[] positions = new FlowCarousel.FlowKeyFrame[maxIndex*2+1];
			positions[positions.length/2] = new FlowCarousel.FlowKeyFrame(0,
					new Carousel.ItemPosition[] {
						new Carousel.ItemPosition(0,
							new Rect((int)(-itemWidth2*0.8f),
								(int)(-itemHeight2*0.8f),
								(int)(itemWidth2*0.8f),
								(int)(itemHeight2*0.8f)), 0.0f),
						new Carousel.ItemPosition(100,new Rect(-itemWidth2,-itemHeight2,itemWidth2,itemHeight2), 0.0f)
					});

			// Next to the centre sits a trapezoid 3/5 of an item wide, starting step/2 left of
			// frame[1]. Its left edge spans the 80% rectangle's height and its right edge 60% of
			// the full rectangle's.
			Carousel.ItemPosition[] frame=new Carousel.ItemPosition[2];
			int ndx;
			int ndx2;
			
			frame[1]=new Carousel.ItemPosition(positions[positions.length/2].children[1],-(itemWidth/2),0,1.0f,0);
			frame[0]=new Carousel.ItemPosition(0,frame[1].zOrder);
			frame[0].bottomLeftX = frame[0].topLeftX = frame[1].topLeftX-step/2;
			frame[0].topLeftY = positions[positions.length/2].children[0].topLeftY;
			frame[0].bottomLeftY = positions[positions.length/2].children[0].bottomLeftY;
			frame[0].topRightX = frame[0].bottomRightX = (frame[0].topLeftX+(itemWidth*3)/5);
			frame[0].topRightY=(int)(positions[positions.length/2].children[1].topLeftY*0.6f);
			frame[0].bottomRightY = (int)(positions[positions.length/2].children[1].bottomRightY*0.6f);
				
			positions[maxIndex-1]=new FlowCarousel.FlowKeyFrame(
					-(angledStep/2),frame);
				
			frame=new Carousel.ItemPosition[2];
			frame[0]=new Carousel.ItemPosition(positions[maxIndex-1].children[0],-1,0,1.0f,0);
			frame[1]=new Carousel.ItemPosition(positions[maxIndex-1].children[1],-1,0,1.0f,0);
				
			positions[maxIndex-2] = new FlowCarousel.FlowKeyFrame(-(angledStep/2)-1,frame);
				
			frame=new Carousel.ItemPosition[2];
			frame[0]=new Carousel.ItemPosition(positions[maxIndex-2].children[0],-(step/2),0,1.0f,0);
			frame[1]=new Carousel.ItemPosition(positions[maxIndex-2].children[1],-(step/2),0,1.0f,0);
				
			positions[maxIndex-3] = new FlowCarousel.FlowKeyFrame(-angledStep,frame);
			frame=new Carousel.ItemPosition[2];
			frame[0]=new Carousel.ItemPosition(positions[maxIndex-3].children[0],-step,0,1.0f,0);
			frame[1]=new Carousel.ItemPosition(positions[maxIndex-3].children[0],0,0,1.0f,0);
				
			positions[maxIndex-4] = new FlowCarousel.FlowKeyFrame(-angledStep*2,frame);
			/*Fill in the rest on the left*/
			ndx=maxIndex-4;
			// Each further frame to the left comes from its right neighbour with an x argument of
			// -step and an index one angledStep lower, so with angledStep 81 the indexes run ...,
			// -243, -162.
			while(--ndx>=0) {
				frame = new Carousel.ItemPosition[2];
					
				frame[0]=new Carousel.ItemPosition(positions[ndx+1].children[0],-step,0,1.0f,0);
				frame[1]=new Carousel.ItemPosition(positions[ndx+1].children[1],-step,0,1.0f,0);
						
				positions[ndx] = new FlowCarousel.FlowKeyFrame((ndx+2-maxIndex)*angledStep,frame);
			}
				
			/*Lastly the right, mirrored from the left*/
			ndx=maxIndex;
			// Each left frame ndx is mirrored into 2*maxIndex-ndx: x values are negated, left and
			// right corners swap so the trapezoids face the other way, and the index is negated.
			// With maxIndex 4, frame 3 becomes frame 5 and frame 0 becomes frame 8.
			while(--ndx>=0) {
				frame = new Carousel.ItemPosition[positions[ndx].children.length];
				ndx2=frame.length;
					
				while(--ndx2>=0) {
					frame[ndx2]=new Carousel.ItemPosition(positions[ndx].children[ndx2]);
					frame[ndx2].topLeftX = -positions[ndx].children[ndx2].topRightX;
					frame[ndx2].topLeftY = positions[ndx].children[ndx2].topRightY;
					frame[ndx2].topRightX = -positions[ndx].children[ndx2].topLeftX;
					frame[ndx2].topRightY = positions[ndx].children[ndx2].topLeftY;
					
					frame[ndx2].bottomLeftX = -positions[ndx].children[ndx2].bottomRightX;
					frame[ndx2].bottomLeftY = positions[ndx].children[ndx2].bottomRightY;
					frame[ndx2].bottomRightX = -positions[ndx].children[ndx2].bottomLeftX;
					frame[ndx2].bottomRightY = positions[ndx].children[ndx2].bottomLeftY;
				}
				
				ndx2 = 2*maxIndex-ndx;
				positions[ndx2] = new FlowCarousel.FlowKeyFrame(-positions[ndx].index,frame);
			}
			
			ndx=positions.length;
			while(--ndx>=0) {
				ndx2 = positions[ndx].children.length;
				while(--ndx2>=0) {
					positions[ndx].children[ndx2].offset(childOverlap, imageHeightCenter, 0.0f, 0);
				}
			}
			
			final Carousel.ItemPosition[] keyFrames = new Carousel.ItemPosition[positions.length];
			
			ndx=keyFrames.length;
			while(--ndx >= 0) {
				ndx2=0;
				
				// Frames whose index lies within angledStep/2+1 of zero take their last rectangle;
				// these are the centre and two neighbours on each side, from -41 to 41 with
				// angledStep 81. All other frames take their first rectangle, and the chosen
				// rectangle receives the frame's index.
				if(positions[ndx].index>=-angledStep/2-1 && positions[ndx].index<=angledStep/2+1)
					ndx2 = positions[ndx].children.length-1;
					
				keyFrames[ndx] = positions[ndx].children[ndx2];
				keyFrames[ndx].index = positions[ndx].index;
			}
				
			setKeyFrames(keyFrames,angledStep);
			setMaxOverrun(angledStep/2,angledStep/2);
		} 
	}
}
