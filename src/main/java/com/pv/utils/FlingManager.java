package com.pv.utils;

import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Set;

/**
 * Base class for managing a "fling" (ie; a velocity driven set of controlled
 * scroll movements).
 * <p>
 * A derived instance of {@link FlingManager} controls an object that
 * implements the {@link Flingable} interface. {@link FlingManager}'s provides
 * the {@link #drag(int)}, {@link #fling(int)} and {@link #scroll(boolean)} to
 * allow effective driving of the animation sequence.
 * <p>
 * While active, the {@link FlingManager} calls {@link FlingManager#advance(int)}
 * periodically. The frame interval is controlled using
 * {@link FlingManager#getUpdateInterval()}.
 * <p>
 * A factory is provided for creating {@link FlingManager}s.
 */
public abstract class FlingManager
{
	/**
	 * The current mode of interaction between the user and the flingable
	 * object.
	 */
	public enum Mode
	{
		/**
		 * The view is not doing anything.
		 */
		Inactive(0),
		/**
		 * The view is being held in place.
		 */
		Holding(1),
		/**
		 * The view is currently being dragging by the user.
		 */
		Dragging(1),
		/**
		 * The view is currently scrolling by user request.
		 */
		Scrolling(1),
		/**
		 * The view is currently flinging based on a user request.
		 */
		Flinging(2),
		/**
		 * The view is currently decelerating to stop at the next snap stopping
		 * point.
		 */
		Stopping(2);

		/**
		 * Combines 2 modes to return the one that is "winning". The first of
		 * {@link Mode#Dragging}, {@link Mode#Scrolling}, {@link Mode#Flinging},
		 * {@link Mode#Stopping} and {@link Mode#Holding} that either mode is
		 * wins, otherwise {@link Mode#Inactive} is returned.
		 * 
		 * @param first
		 *            The first mode.
		 * @param second
		 *            The second mode.
		 * @return The "winning" mode. It should be noted that this function is
		 *         commutative.
		 */
		public static Mode combine(Mode first, Mode second)
		{
			if (first == Dragging || second == Dragging)
				return Dragging;
			if (first == Scrolling || second == Scrolling)
				return Scrolling;
			if (first == Flinging || second == Flinging)
				return Flinging;
			if (first == Stopping || second == Stopping)
				return Stopping;
			if (first == Holding || second == Holding)
				return Holding;
			return Inactive;
		}

		/**
		 * One of the following values: {@code 0, 1, 2}.
		 */
		private final int state;

		/**
		 * Holding, Dragging and Scrolling share state 1; Flinging and Stopping share 2.
		 */
		private Mode(int state)
		{
			this.state = state;
		}

		/**
		 * Gets the state.
		 * 
		 * @return One of the following values: {@code 0, 1, 2}.
		 */
		public int getState()
		{
			return state;
		}
	}

	/**
	 * Factory class for creating {@link FlingManager}s.
	 * 
	 */
	public interface FlingManagerFactory
	{
		/**
		 * Creates a {@link FlingManager} instance to manage the fling behavior
		 * for the flingable.
		 * 
		 * @param flingable
		 *            The {@link Flingable} object controlled by the {@link FlingManager}
		 *            .
		 * @return The new {@link FlingManager} instance.
		 */
		public FlingManager create(Flingable flingable);
	}

	/**
	 * A factory for creating {@link FlingManager}s based on the class that is
	 * provided.
	 * <p>
	 * In order to work properly, the manager that class represents must have a
	 * public constructor that accepts a {@link Flingable} object. The
	 * {@link ReflectiveFactory} will use reflection to find this constructor to
	 * construct instances of the class.
	 */
	public static class ReflectiveFactory implements FlingManagerFactory
	{
		private Class<? extends FlingManager> flingClass;

		/**
		 * Constructor.
		 * 
		 * @param manager
		 *            The class type of the {@link FlingManager} that will be
		 *            created for each flingable.
		 * @exception IllegalArgumentException
		 *                If the class does not implement {@link FlingManager}, is
		 *                abstract or does not have a public constructor that
		 *                accepts a {@link Flingable} object.
		 */
		public ReflectiveFactory(Class<? extends FlingManager> manager)
		{
			flingClass = manager;

			// Guards callers passing a raw Class, which generics alone do not stop.
			if (!FlingManager.class.isAssignableFrom(manager))
				throw new IllegalArgumentException("class is not a FlingManager");
			if (Modifier.isAbstract(manager.getModifiers()))
				throw new IllegalArgumentException("class is abstract");

			try
			{
				// getConstructor finds only public constructors, so a non-public one ends in
				// NoSuchMethodException below.
				Constructor<? extends FlingManager> cons = manager.getConstructor(Flingable.class);
				if (!Modifier.isPublic(cons.getModifiers()))
					throw new IllegalArgumentException("constructor is not public");
			}
			catch (NoSuchMethodException e)
			{
				throw new IllegalArgumentException("no constructor takes a Flingable as the argument");
			}
		}

		@Override
		public FlingManager create(Flingable flingable)
		{
			try
			{
				// Looked up again on every call; any failure, including an exception from the
				// constructor, returns null, so create may hand back null.
				Constructor<? extends FlingManager> flingConstruct = flingClass.getConstructor(Flingable.class);
				return flingConstruct.newInstance(flingable);
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}

	public static interface ModeListener
	{
		public void onModeChanged(FlingManager manager, Mode from, Mode to);
	}

	public static interface Flingable
	{
		boolean isFlingEnabled();

		void findVisibleItem(int delta);

		int computeFlingVelocity(boolean direction, int velocity);

		int computeStopDistance(boolean direction, int distance);

		/**
		 * Returns true if the {@link Flingable} object is at its scrolling
		 * limits.
		 */
		boolean isAtLimit();
	}

	public static class NoOpFlingManager extends FlingManager
	{
		public NoOpFlingManager()
		{
			// Backed by a flingable that is never enabled, so the base class forces velocity 0 and
			// Inactive.
			super(new NoOpFlingable());
		}

		public NoOpFlingManager(Flingable flingable)
		{
			super(flingable);
		}

		@Override
		public Set<ModeListener> getListeners()
		{
			return EmptyListenerSet.instance();
		}

		@Override
		public void stopAt(int pos)
		{
			;
		}

		@Override
		public void scroll(boolean dir)
		{
			;
		}

		@Override
		public void drag(int delta)
		{
			;
		}

		@Override
		public void hold()
		{
			;
		}

		@Override
		public void fling(int velocity)
		{
			;
		}

		@Override
		public void release(int pos)
		{
			;
		}

		@Override
		public void endScroll()
		{
			;
		}

		@Override
		protected void advance(int updateInterval)
		{
			;
		}

		@Override
		public int getUpdateInterval()
		{
			// 0 keeps updateTicking from ever posting a frame.
			return 0;
		}

		public static final NoOpFlingManager INSTANCE = new NoOpFlingManager();
	}

	public static class NoOpFlingable implements Flingable
	{
		@Override
		public boolean isFlingEnabled()
		{
			// Disabled, so the base class answers computeFlingVelocity and computeStopDistance
			// with 0 without calling here.
			return false;
		}

		@Override
		public void findVisibleItem(int delta)
		{
			;
		}

		@Override
		public int computeFlingVelocity(boolean direction, int velocity)
		{
			return 0;
		}

		@Override
		public int computeStopDistance(boolean direction, int distance)
		{
			return 0;
		}

		@Override
		public boolean isAtLimit()
		{
			// Reports the limit, so the base isStopped is true.
			return true;
		}

		public static final NoOpFlingable INSTANCE = new NoOpFlingable();
	}

	/**
	 * The {@link FlingManagerFactory} used for all new {@link FlingManager}s.
	 */
	private static FlingManagerFactory factory = null;

	/**
	 * Gets the factory used to create all of the new {@link FlingManager}s.
	 * 
	 * @return if the factory is <code>null</code>, creates one then returns it.
	 */
	public static FlingManagerFactory getFactory()
	{
		// Lazy and unsynchronized; defaults to a ReflectiveFactory for BasicFlingManager.
		if (factory == null)
		{
			factory = new ReflectiveFactory(BasicFlingManager.class);
		}
		return factory;
	}

	/**
	 * Creates a fling manager for the flingable object. An instance of a
	 * {@link FlingManager} is "attached" to the flingable.
	 * 
	 * @param flingable
	 *            The flingable object.
	 * @return A new fling manager instance.
	 */
	public static FlingManager create(Flingable flingable)
	{
		// May return null when the factory fails to construct a manager.
		return getFactory().create(flingable);
	}

	public FlingManager(Flingable flingable)
	{
		// A flingable is required; every query and move goes through it.
		if (flingable == null)
			throw new NullPointerException();

		this.flingable = flingable;
	}

	// the current fling velocity
	private int offset = 0;

	/**
	 * Distance left to the stopping point; moveBy reduces it and getStopOffset exposes it only
	 * while Stopping.
	 */
	private int stopOffset = 0;

	// internal flag tracking whether the fling was active at the last 'updateTicking' call
	private boolean wasActive = false;

	private Mode mode = Mode.Inactive;

	// the set of listeners waiting to be notified of changes to the mode
	private ObserverSet<ModeListener> listeners = new ObserverSet<ModeListener>(ModeListener.class);

	// internal flag to indicate if the 'tick' loop has been posted
	private boolean scheduled = false;

	// last time the 'pump' loop ran, used in computing update deltas
	private long lastTime = 0;

	// used for running the 'pump' loop for the fling
	private Handler handler = new Handler();
	/**
	 * The handler above is bound to the constructing thread's looper, so frames run there. This
	 * calls FlingManager's private tick; BasicFlingManager.tick is a separate method and is not
	 * reached from here.
	 */
	private Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			tick();
		}
	};

	// the target flingable, used for scrolling the view and
	// changing the list items
	private Flingable flingable;

	public Mode getMode()
	{
		return mode;
	}

	public Set<ModeListener> getListeners()
	{
		return listeners;
	}

	public boolean isEnabled()
	{
		return flingable.isFlingEnabled();
	}

	public int computeFlingVelocity(boolean direction, int velocity)
	{
		// A disabled flingable yields 0, which release treats as no movement.
		return flingable.isFlingEnabled() ? flingable.computeFlingVelocity(direction, velocity) : 0;
	}

	public int computeStopDistance(boolean direction, int distance)
	{
		return flingable.isFlingEnabled() ? flingable.computeStopDistance(direction, distance) : 0;
	}

	public boolean isStopped()
	{
		// BasicFlingManager adds its own conditions on top of the flingable's limit.
		return flingable.isAtLimit();
	}

	/**
	 * Gets the current fling velocity.
	 */
	public int getVelocity()
	{
		return offset;
	}

	/**
	 * Sets the velocity of the fling on the flingable object. If the velocity
	 * is not zero and the mode is {@link Mode#Inactive}, the mode will change
	 * to {@link Mode#Flinging}.
	 * 
	 * @param n
	 *            The velocity (in px/sec).
	 * @see #stopAt(int)
	 */
	public void setVelocity(int n)
	{
		// A disabled flingable forces 0, so no fling can start.
		if (!flingable.isFlingEnabled())
		{
			n = 0;
		}

		// Setting the same value again changes nothing, not even the mode.
		if (offset != n)
		{
			offset = n;

			// the only way we'll be 'non-inactive' is after a 'fling' call when
			// no scrolling has happened yet
			// this is usually a quick transition to a different state, but is
			// valid for the short timespan
			// that scrolling happens to start moving the scroll view
			if (n != 0 && mode == Mode.Inactive)
			{
				setMode(Mode.Flinging);
			}
		}
	}

	/**
	 * Gets if the fling is active and moving the view.
	 * 
	 * @return {@code true} if the fling is active and {@code false} otherwise.
	 */
	public boolean isActive()
	{
		// Holding and Inactive are not active, so they run no frames.
		return (mode == Mode.Dragging
				|| mode == Mode.Flinging
				|| mode == Mode.Scrolling || mode == Mode.Stopping);
	}

	/**
	 * Gets if the fling has found a place to stop, or if no 'stop point' can be
	 * found.
	 * 
	 * @return {@code true} if the fling has settled and {@code false}
	 *         otherwise.
	 */
	public boolean isSettled()
	{
		// In these modes advance steers toward the stop offset instead of using the stored
		// velocity.
		return mode == Mode.Inactive || mode == Mode.Stopping;
	}

	/**
	 * The remaining offset to the stopping point while in
	 * {@link Mode#Stopping}, otherwise 0.
	 */
	public int getStopOffset()
	{
		// The stored value outlives Stopping but reads as 0 in other modes.
		return mode == Mode.Stopping ? stopOffset : 0;
	}

	/**
	 * Moves the view by the given position (in pixels) and enters
	 * {@link Mode#Inactive} mode.
	 * 
	 * @param pos
	 *            The stopping position.
	 */
	public abstract void stopAt(int pos);

	/**
	 * Notifies the {@link FlingManager} to apply movement scrolling (by user
	 * request) to the flingable object. {@link FlingManager}s will start
	 * scrolling immediately in one direction.
	 * <p>
	 * {@link FlingManager}s are also required to honour the flingables limits
	 * regardless of that fact the view may be scrolling.
	 * <p>
	 * User input is the only thing that can change the mode once in
	 * {@link Mode#Scrolling}.
	 * <p>
	 * The {@link FlingManager} will enter {@link Mode#Scrolling} when this
	 * method is called.
	 * 
	 * @param negative
	 *            {@code true} if scrolling in the negative direction and
	 *            {@code false} otherwise.
	 * @see {@link #drag(int)}.
	 */
	public abstract void scroll(boolean negative);

	/**
	 * Updates the fling based on user's movement. This allows the user to drag
	 * a view as if stopping one way or another.
	 * <p>
	 * {@link FlingManager}s are required to honour all limits and are required
	 * to apply the new delta to the underlying {@link Flingable} object.
	 * 
	 * @param delta
	 *            The amount to move the fling view (in pixels).
	 * @see #scroll(boolean)
	 */
	public abstract void drag(int delta);

	/**
	 * Places the {@link FlingManager} into {@link Mode#Holding} mode,
	 * indicating that input is stopped and that flings may be applied as a
	 * result of calling {@link #release(int)} and {@link #fling(int)}.
	 */
	public abstract void hold();

	/**
	 * Immediately sets the velocity of the fling manager to the velocity. If
	 * there is no user input, then {@link FlingManager} is required to continue
	 * to slide the view until it finds a 'stop point' which is determined by
	 * the {@link Flingable#computeFlingVelocity(boolean, int)} method.
	 * <p>
	 * The {@link FlingManager} will start {@link Mode#Flinging} when this
	 * method is called.
	 * 
	 * @param velocity
	 *            The velocity (in px/sec).
	 * @see #setVelocity(int)
	 * @see #drag(int)
	 * @see #release(int)
	 */
	public abstract void fling(int velocity);

	/**
	 * Updates the fling based on user's final movement. The fling manager
	 * decelerates the view to stop at the given offset.
	 * <p>
	 * The {@link FlingManager} will enter {@link Mode#Stopping} when this
	 * method is called.
	 * 
	 * @param pos
	 *            The offset (in pixels) at which the view should stop.
	 * @see #setVelocity(int)
	 * @see #stopAt(int)
	 */
	public abstract void release(int pos);

	/**
	 * Tells the fling manager that the view is no longer scrolling, and that it
	 * should perform any and all fling logic needed to "stabilize" the
	 * underlying view.
	 * <p>
	 * The mode will be changed from {@link Mode#Scrolling} to
	 * {@link Mode#Stopping}.
	 * 
	 * @see #scroll(boolean)
	 */
	public abstract void endScroll();

	protected abstract void advance(int updateInterval);

	public abstract int getUpdateInterval();

	/**
	 * Moves the fling manager by the delta.
	 * 
	 * @param delta
	 *            The position delta.
	 */
	protected void moveBy(int delta)
	{
		// A disabled flingable neither moves nor consumes the stop offset.
		if (flingable.isFlingEnabled())
		{
			// Example: a stopOffset of 100 and a delta of 30 leave 70 to go.
			stopOffset -= delta;
			flingable.findVisibleItem(delta);
		}
	}

	/**
	 * Changes the mode of the fling manager.
	 * 
	 * @param value
	 *            The new fling manager mode.
	 */
	protected void setMode(Mode value)
	{
		// A disabled flingable can only be Inactive.
		if (!flingable.isFlingEnabled())
		{
			value = Mode.Inactive;
		}

		if (mode != value)
		{
			Mode from = mode;
			mode = value;

			// Velocity is zeroed before listeners run, so they see the new mode with zero
			// velocity; setVelocity(0) never calls back into setMode.
			if (mode == Mode.Holding || mode == Mode.Inactive)
			{
				setVelocity(0);
			}

			// Frames are scheduled after notification, using the new mode.
			listeners.getProxy().onModeChanged(this, from, mode);
			updateTicking();
		}
	}

	/**
	 * Sets the stop offset for the fling manager. This is used in the
	 * {@link #getStopOffset()} property.
	 * 
	 * @param value
	 *            The new stop offset.
	 */
	protected void setStopOffset(int value)
	{
		stopOffset = value;
	}

	/**
	 * Schedules the next update loop run while the fling is active.
	 */
	private void updateTicking()
	{
		// On each switch between active and idle the clock restarts, so the first frame measures
		// from the switch, not from an earlier run.
		if (wasActive != isActive())
		{
			wasActive = !wasActive;
			lastTime = System.currentTimeMillis();
		}

		// At most one frame is pending, and an interval of 0 or less never posts.
		if (wasActive && !scheduled && getUpdateInterval() > 0)
		{
			scheduled = true;
			handler.postDelayed(tick, getUpdateInterval());
		}
	}

	/**
	 * Runs one step of the update loop.
	 */
	private void tick()
	{
		// Cleared first so that updateTicking, called directly or through setMode inside advance,
		// can post the next frame.
		scheduled = false;

		if (isActive())
		{
			if (this.isEnabled())
			{
				long now = System.currentTimeMillis();
				// Real elapsed milliseconds, so a slow frame makes advance run several steps.
				int delta = (int) (now - lastTime);
				lastTime = now;
				advance(delta);
				// Reposts while still active; once inactive nothing is posted and the loop ends.
				updateTicking();
			}
			else
			{
				// A flingable disabled during a fling ends the loop.
				setMode(Mode.Inactive);
			}
		}
	}
}
