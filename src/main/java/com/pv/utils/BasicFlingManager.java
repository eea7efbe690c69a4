package com.pv.utils;

import android.util.AttributeSet;

import java.io.Serializable;

/**
 * Calculates the movement of a basic fling. This class models the physics of
 * fling movement, always travelling to a "best stopping position." This ensures
 * that the view always settles nicely to the view. The view can be
 * independently moved, and the fling movement will "re-plan" is travel path
 * based on the newly stopped state.
 * <p>
 * Supports an acceleration factor used to decelerate the fling to the stopping
 * point, as well as the ability to filter out slow flings for max control, and
 * very fast flings for extreme movement ("flicking" through photos in a photo
 * stream app or something).
 */
public class BasicFlingManager extends FlingManager
{
	/**
	 * The default settings for any new fling manager.
	 */
	private static Settings DEFAULT_SETTINGS = new Settings();
	/**
	 * Settings used by the fling manager to perform all of the physics
	 * calculations.
	 */
	private Settings settings = DEFAULT_SETTINGS;

	/**
	 * +1 or -1 while scrolling, 0 otherwise; non-zero turns off snapping in tick and deceleration
	 * in advance.
	 */
	private int scrollDirection = 0;

	/**
	 * Part of the velocity change not yet applied, in thousandths of a px/s, carried between
	 * steps.
	 */
	private int velocityRemainder;
	/**
	 * Milliseconds passed to advance but not yet spent on a whole step.
	 */
	private int elapsed;

	/**
	 * Constructor.
	 */
	public BasicFlingManager(Flingable flingable)
	{
		super(flingable);
	}

	/**
	 * Sets the settings for this fling manager.
	 * 
	 * @param value
	 *            The new settings.
	 */
	public void setSettings(Settings value)
	{
		// Null restores the shared default object; changing that object through getSettings
		// affects every manager still using it.
		settings = value == null ? DEFAULT_SETTINGS : value;
	}

	/**
	 * Gets the settings for this fling manager.
	 */
	public Settings getSettings()
	{
		return settings;
	}

	/**
	 * @see com.pv.utils.FlingManager#getUpdateInterval()
	 */
	@Override
	public int getUpdateInterval()
	{
		// Must be above 0, because the base class posts frames only for a positive interval.
		return settings.updateInterval;
	}

	/**
	 * @see com.pv.utils.FlingManager#stopAt(int)
	 */
	public void stopAt(int pos)
	{
		// Moves at once, then clears per-fling state; entering Inactive also zeroes the velocity.
		moveBy(pos);
		elapsed = 0;
		velocityRemainder = 0;
		scrollDirection = 0;
		setMode(Mode.Inactive);
	}

	/**
	 * @see com.pv.utils.FlingManager#drag(int)
	 */
	@Override
	public void drag(int delta)
	{
		// Moves only; the mode is left as it is.
		moveBy(delta);
	}

	/**
	 * @see com.pv.utils.FlingManager#hold()
	 */
	@Override
	public void hold()
	{
		// An ongoing hold or drag is left untouched so its state is not reset.
		if (getMode() != Mode.Holding && getMode() != Mode.Dragging)
		{
			elapsed = 0;
			velocityRemainder = 0;
			scrollDirection = 0;
			setMode(Mode.Holding);
		}
	}

	/**
	 * @see com.pv.utils.FlingManager#fling(int)
	 */
	public void fling(int velocity)
	{
		// if we're using the "flick" gesture, do that instead
		if (settings.flickOne)
		{
			// Asks the flingable for the next stop in the positive direction; the flick is used
			// only if that point lies ahead, otherwise this falls through to a normal fling.
			if (velocity > settings.minFlickVelocity)
			{
				// if fling velocity is swift, compute distance to the next
				// stopping point
				final int flickPos = computeFlingVelocity(true, 1);

				if (flickPos > 0)
				{
					// set velocity to fling velocity and move to the next
					// stopping point
					setVelocity(velocity);
					release(flickPos);
					return;
				}
			}
			else if (velocity < -settings.minFlickVelocity)
			{
				final int flickPos = computeFlingVelocity(false, -1);
				if (flickPos < 0)
				{
					setVelocity(velocity);
					release(flickPos);
					return;
				}

			}
			else
			{
				// Velocities within plus or minus minFlickVelocity count as zero, so the view just
				// settles.
				setVelocity(0);
				velocity = 0;
			}
		}

		// don't go anywhere if velocity is slow and we're sitting
		// at a stopping point
		if (velocity == 0 && isStopped())
		{
			setMode(Mode.Inactive);
		}
		else
		{
			// Flinging is entered even at zero velocity so that tick can pick a stopping point.
			setVelocity(velocity);
			elapsed = 0;
			velocityRemainder = 0;
			scrollDirection = 0;
			setMode(Mode.Flinging);
		}
	}

	/**
	 * @see com.pv.utils.FlingManager#isStopped()
	 */
	@Override
	public boolean isStopped()
	{
		// The stop offset is non-zero only while Stopping; with snapDistance at or below 0 the
		// flingable's limit is not consulted.
		return getStopOffset() == 0 && (settings.snapDistance <= 0 || super.isStopped());
	}

	/**
	 * @see com.pv.utils.FlingManager#release(int)
	 */
	@Override
	public void release(int pos)
	{
		scrollDirection = 0;

		// A zero offset leaves nowhere to go, so the fling ends and the velocity is zeroed.
		if (pos == 0)
		{
			setMode(Mode.Inactive);
		}
		else
		{
			// Stored before entering Stopping because getStopOffset reports it only in that mode.
			setStopOffset(pos);
			setVelocity(computeAcceleration(pos, getVelocity()));
			setMode(Mode.Stopping);
		}
	}

	/**
	 * @see com.pv.utils.FlingManager#scroll(boolean)
	 */
	@Override
	public void scroll(boolean negative)
	{
		// Negative scrolling gives +1 and a positive velocity; the other direction gives -1 and a
		// negative one.
		scrollDirection = negative ? +1 : -1;
		setVelocity(scrollDirection * settings.scrollVelocity);
		setMode(Mode.Scrolling);
	}

	/**
	 * @see com.pv.utils.FlingManager#endScroll()
	 */
	@Override
	public void endScroll()
	{
		// Only a scroll still in progress is released, to the next stop in its direction; a result
		// of 0 goes Inactive.
		if (scrollDirection != 0 && getMode() == Mode.Scrolling)
			this.release(computeFlingVelocity(scrollDirection > 0, scrollDirection));

		scrollDirection = 0;
	}

	/**
	 * Computes the velocity needed to reach the target distance. Used to
	 * calculate stopping to a where a fling or drag could stop.
	 * 
	 * @param pos
	 *            The target distance to stop.
	 * @param currentVelocity
	 *            The current velocity (not used).
	 */
	protected int computeAcceleration(int pos, int currentVelocity)
	{
		// v = sqrt(d*(2*a))
		int acceleration = (int) Math.sqrt(Math.abs(pos) * settings.acceleration * 2);
		// Example with defaults: pos 100 gives sqrt(100 * 350 * 2) = 264 after truncation, and pos
		// -100 gives -264. The product of |pos|, acceleration and 2 must fit in an int.
		if (pos < 0)
			acceleration = -acceleration;

		// keep the result within snapAcceleration of the target pos
		if (acceleration < pos - settings.snapAcceleration)
			acceleration = pos - settings.snapAcceleration;
		else if (acceleration > pos + settings.snapAcceleration)
			acceleration = pos + settings.snapAcceleration;

		// Clamped last, so maxVelocity wins over the snap window.
		if (acceleration > settings.maxVelocity)
			acceleration = settings.maxVelocity;
		else if (acceleration < -settings.maxVelocity)
			acceleration = -settings.maxVelocity;

		return acceleration;
	}

	/**
	 * Computes the "physics" of the interaction for this frame.
	 */
	protected void tick()
	{
		// Only a slow fling that is not scrolling is handled: once the speed is within
		// snapVelocity it is sent to a stopping point instead of coasting out.
		int currentVelocity = getVelocity();

		// when we fling to far and the velocity is within the snap velocity
		// (ie; slow enough that snapping is allowed if we want it), return
		// stopping point even if it's too far already past
		if (getMode() == Mode.Flinging && scrollDirection == 0 && currentVelocity <= settings.snapVelocity
				&& currentVelocity >= -settings.snapVelocity)
		{
			// Coasting distance at the current speed; with defaults 350 px/s coasts 175 px.
			final int deceleration = computeDeceleration(currentVelocity);

			final int fwd = computeFlingVelocity(true, deceleration);
			final int bwd = computeFlingVelocity(false, deceleration);

			boolean shouldStop = false;
			int stopAt = 0;

			// A coast that would end short of the stopping point on its own side is rounded up to
			// that point; one that would pass it keeps flinging. Example: fwd -50 and bwd 80 with
			// a coast of 40 stop at 80, while a coast of -70 keeps flinging.
			if (fwd < bwd)
			{
				if (deceleration > fwd && deceleration <= 0)
				{
					shouldStop = true;
					stopAt = fwd;
				}
				else if (deceleration < bwd && deceleration >= 0)
				{
					shouldStop = true;
					stopAt = bwd;
				}
				else
				{
					// fling, don't stop
					stopAt = deceleration;
				}
			}
			else
			{
				// Otherwise always stop, at whichever point needs an approach speed closest to the
				// current velocity.
				shouldStop = true;
				final int fwdA = computeAcceleration(fwd, currentVelocity);
				final int bwdA = computeAcceleration(bwd, currentVelocity);

				if (Math.abs(fwdA - currentVelocity) < Math.abs(bwdA - currentVelocity))
				{
					stopAt = fwd;
				}
				else
				{
					stopAt = bwd;
				}
			}

			if (shouldStop)
			{
				// Already at rest on the point, so there is nothing to approach.
				if (stopAt == 0 && currentVelocity == 0)
				{
					setMode(Mode.Inactive);
				}
				else
				{
					setStopOffset(stopAt);
					setMode(Mode.Stopping);
				}
			}
		}
	}

	/**
	 * Computes the distance needed to bring the current velocity to a stop.
	 * Used for flinging.
	 * 
	 * @param currentVelocity
	 *            The current velocity.
	 */
	protected int computeDeceleration(int currentVelocity)
	{
		// d = v|v| / (2a), keeping the sign of v: 350 px/s with acceleration 350 gives 122500 /
		// 700 = 175 px. acceleration must not be 0.
		return Math.abs(currentVelocity) * currentVelocity / (settings.acceleration + settings.acceleration);
	}

	/**
	 * @see com.pv.utils.FlingManager#advance(int)
	 */
	@Override
	protected void advance(int updateInterval)
	{
		// The user moves the view while dragging, so no physics runs and no time accrues.
		if (getMode() == Mode.Dragging)
			return;

		// One fixed step runs per whole interval and the rest carries over: 70 ms at 33 ms per
		// step runs 2 steps and keeps 4 ms.
		elapsed += updateInterval;

		while (elapsed >= settings.updateInterval)
		{
			elapsed -= settings.updateInterval;
			tick();

			// When settled, the velocity comes from the remaining stop offset rather than the
			// stored velocity.
			final boolean autoStop = isSettled();
			final int stopOffset = getStopOffset();

			// first, calculate 'desired' velocity
			int velocity = autoStop ? computeAcceleration(stopOffset, getVelocity()) : getVelocity();

			// next, 'cap' velocity to settings max limit
			if (velocity > settings.maxVelocity)
			{
				velocity = settings.maxVelocity;
			}
			else if (velocity < -settings.maxVelocity)
			{
				velocity = -settings.maxVelocity;
			}

			// next, apply velocity
			int distance;
			// check if we've reached the stopping point
			if (autoStop && stopOffset >= -settings.snapDistance && stopOffset <= settings.snapDistance
					&& velocity >= -settings.snapAcceleration * settings.updateInterval
					&& velocity <= settings.snapAcceleration * settings.updateInterval)
			{
				// Snaps once within snapDistance; with defaults the velocity test allows up to
				// 16500 px/s, above maxVelocity 1000, so only the distance decides.
				distance = stopOffset;
				velocity = 0;
			}
			else
			{
				// not stopped, so apply velocity over the distance travelled
				// in this frame
				distance = velocity * settings.updateInterval / 1000;

				// now, if attempting to move moving past the 'real'
				// starting/ending points, immediately stop and "snap" into
				// place
				if (distance > 0)
				{
					// At 1000 px/s a 33 ms step moves 33 px, and below 31 px/s the truncated step
					// is 0. The flingable bounds the step; reaching the bound clamps the move and
					// drops the velocity.
					int maxDistance = computeStopDistance(true, distance + 1);
					if (distance >= maxDistance)
					{
						distance = maxDistance;
						velocity = 0;
					}
				}
				else if (distance < 0)
				{
					final int maxDistance = computeStopDistance(false, distance - 1);
					if (distance <= maxDistance)
					{
						distance = maxDistance;
						velocity = 0;
					}
				}
			}

			// Distance left after this step, taken before moveBy changes the stored stop offset.
			final int distanceToGo = stopOffset - distance;

			moveBy(distance);

			// now, that we've used the native velocity, adjust the velocity if
			// we're not scrolling
			if (scrollDirection == 0)
			{
				// calculate how much to add based on acceleration factor
				velocityRemainder += settings.acceleration * settings.updateInterval;

				// we'll need to modulo this value, handling negative values
				int velocityAdd = 0;
				// Java division truncates toward zero, so both branches keep the sign. With
				// defaults on a first step, 350 * 33 = 11550 gives velocityAdd 11 px/s and a
				// remainder of 550.
				if (velocityRemainder >= 0)
				{
					velocityAdd = velocityRemainder / 1000;
					velocityRemainder = velocityRemainder % 1000;

				}
				else
				{// -ve
					velocityAdd = -(-velocityRemainder / 1000);
					velocityRemainder = -(-velocityRemainder % 1000);
				}

				// now apply velocity based on our position, making sure
				// velocity is ramped down (or up) to sane levels
				if (velocity > velocityAdd)
				{
					// A speed above one step's change loses that change, moving toward zero from
					// either side.
					velocity -= velocityAdd;
				}
				else if (velocity < -velocityAdd)
				{
					velocity += velocityAdd;
				}
				// if we're moving around the center points, make sure it's
				// precise
				else if (autoStop && distanceToGo <= settings.snapDistance && distanceToGo >= -settings.snapDistance)
				{
					// Close enough: land exactly on the point and clear all per-fling state.
					moveBy(distanceToGo);
					velocity = 0;
					elapsed = 0;
					velocityRemainder = 0;
				}
				else if (autoStop)
				{
					// force more travel if we weren't anywhere near fixed up
					if (distanceToGo > 0)
						velocity += velocityAdd;
					else
						velocity -= velocityAdd;
				}
				else
				{
					// not auto stopping, settle velocity to 0
					velocity = 0;
					elapsed = 0;
					velocityRemainder = 0;
				}

				// Entering Inactive here stops the frame loop.
				setVelocity(velocity);
				if (velocity == 0 && isStopped())
				{
					setMode(Mode.Inactive);
				}
			}
		}
	}

	/**
	 * The settings for the fling manager.
	 */
	public static class Settings implements Serializable, Cloneable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The acceleration factor (in px/sec/sec).
		 * <p>
		 * Governs how quickly the "pop" to the next scrollViewing option (in
		 * pixels per sec per sec).
		 */
		public int acceleration = 350;

		/**
		 * The maximum velocity (in px/sec) that the fling manager will allow to
		 * pass.
		 */
		public int maxVelocity = 1000;

		/**
		 * Number of ms between frames. Larger values will look choppier. Smaller
		 * values will look smoother but use more CPU.
		 */
		public int updateInterval = 33;

		/**
		 * The distance (in pixels) from the destination that should be
		 * considered enough to "snap" into place.
		 */
		public int snapDistance = 4;

		/**
		 * The velocity (in px/sec) in which the fling will always 'round up' to
		 * the next stopping position.
		 * <p>
		 * If the velocity is greater than this value, the fling will allowed to
		 * "coast" past the stopping point.
		 */
		public int snapVelocity = 350;

		/**
		 * Amount to decelerate the view (in px/sec) when "snapping" into place.
		 */
		public int snapAcceleration = 500;

		/**
		 * The velocity (in px/sec) which is used for scrolling.
		 * <p>
		 * This is the amount the view should move in a sec when a scroll button
		 * is pressed.
		 */
		public int scrollVelocity = 300;

		/**
		 * The minimum velocity (in px/sec) used to filter which flings should
		 * result in a 'flick' fling.
		 * <p>
		 * Used when {@link Settings#flickOne} is set to true.
		 */
		public int minFlickVelocity = 100;

		/**
		 * This setting enables the "scroll one at-a-time" mode for fast flings.
		 * <p>
		 * When enabled, "fast flings" (those with a velocity higher than
		 * {@link Settings#minFlickVelocity}) will be sent to scroll one at a
		 * time. "slow flings" will be normal.
		 */
		public boolean flickOne = false;

		@Override
		public Object clone()
		{
			try
			{
				// All fields are primitives, so the copy is independent of this one.
				return super.clone();
			}
			catch (CloneNotSupportedException e)
			{
				throw new IllegalStateException("This should never happened!", e);
			}
		}

		/**
		 * Reads fields that are specified in the given {@link AttributeSet}
		 * into this {@link Settings} object.
		 * 
		 * @param attrs
		 *            the attrs
		 */
		public void readAttributes(AttributeSet attrs)
		{
			// Attributes are read with no namespace; an absent attribute keeps the field's current
			// value, so reading into the shared defaults changes every manager using them.
			this.acceleration = attrs.getAttributeIntValue(null, "acceleration", acceleration);
			this.maxVelocity = attrs.getAttributeIntValue(null, "maxVelocity", maxVelocity);
			this.updateInterval = attrs.getAttributeIntValue(null, "updateInterval", updateInterval);
			this.snapDistance = attrs.getAttributeIntValue(null, "snapDistance", snapDistance);
			this.snapVelocity = attrs.getAttributeIntValue(null, "snapVelocity", snapVelocity);
			this.snapAcceleration = attrs.getAttributeIntValue(null, "snapAcceleration", snapAcceleration);
			this.scrollVelocity = attrs.getAttributeIntValue(null, "scrollVelocity", scrollVelocity);
			this.minFlickVelocity = attrs.getAttributeIntValue(null, "minFlickVelocity", minFlickVelocity);
			this.flickOne = attrs.getAttributeBooleanValue(null, "flickOne", flickOne);
		}
	}
}
