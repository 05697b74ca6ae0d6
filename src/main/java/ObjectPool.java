import java.util.Vector;

/**
 * A fixed-size pool: all capacity Actors are created up front and moved between available and
 * active.
 */
public final class ObjectPool
{
	public Vector available;
	/** Objects currently handed out by obtain(). */
	public Vector active;
	public int type;
	public int capacity;
	/**
	 * Copied into each obtained actor's extra. expireItems recycles mode 1 actors once animDone is
	 * set, and mode 2 actors when side is nonzero, level equals phase and counter equals
	 * slotIndex.
	 */
	public int mode;

	public ObjectPool(int type, int capacity, int mode)
	{
		this.type = type;
		this.capacity = capacity;
		this.mode = mode;
		allocate();
	}

	private void allocate()
	{
		available = new Vector(capacity);
		active = new Vector(capacity);
		for (int i = 0; i < capacity; i++)
		{
			Actor sprite = new Actor();
			available.addElement(sprite);
		}
	}

	/**
	 * Release both pool vectors (null them so GC unreferences the sprites).
	 */
	public final void dispose()
	{
		// After dispose both vectors are null, so any further call throws NullPointerException.
		available.removeAllElements();
		active.removeAllElements();
		available = null;
		active = null;
	}

	/**
	 * Allocate a sprite from the pool, initialize its state, and register it as
	 * active. Returns the reserved sprite.
	 */
	public final Actor obtain(int param1, int state, int startTime, int endTime)
	{
		// When every actor is handed out, available is empty and elementAt(0) throws
		// ArrayIndexOutOfBoundsException.
		Actor sprites = (Actor) available.elementAt(0);
		available.removeElementAt(0);
		active.addElement(sprites);
		// The fields below are assigned after reset(), so reset() cannot overwrite them.
		sprites.reset();
		sprites.state = type;
		sprites.alive = true;
		sprites.extra = mode;
		sprites.setStateAndStart(type, param1, state, startTime, endTime);
		return sprites;
	}

	/**
	 * Return a specific sprite to the pool if it is active, resetting its alive
	 * flag to true.
	 */
	private void recycle(Actor target)
	{
		for (int i = 0; i < active.size(); i++)
		{
			Actor actor;

			// Removes the first active entry equal to target. An actor not in active is ignored,
			// so recycling it twice does nothing the second time.
			if ((actor = (Actor) active.elementAt(i)).equals(target))
			{
				this.available.addElement(target);
				actor.alive = true;
				this.active.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Return all active sprites to the pool (iterate backwards to safely remove
	 * while iterating).
	 */
	public final void recycleAll()
	{
		// Walking from the end keeps lower indexes valid as entries are removed.
		for (int i = active.size() - 1; i >= 0; i--)
		{
			Actor actor = (Actor) active.elementAt(i);
			recycle(actor);
		}
	}

	/**
	 * Update all active sprites, then return finished or dead ones to the pool.
	 */
	public final void expireItems()
	{
		// Every actor updates before any is recycled, so removal cannot skip an update in this
		// pass.
		for (int i = 0; i < active.size(); i++)
		{
			Actor actor = (Actor) active.elementAt(i);
			actor.update();
		}
		for (int i = active.size() - 1; i >= 0; i--)
		{
			Actor actor = (Actor) active.elementAt(i);
			// The three checks are independent. An actor matching more than one is recycled once,
			// because later recycle calls no longer find it active.
			if (actor.extra == 1 && actor.animDone)
			{
				recycle(actor);
			}
			if (actor.extra == 2 && actor.side != 0 && actor.level == actor.phase && actor.counter == actor.slotIndex)
			{
				recycle(actor);
			}
			if (!actor.alive)
			{
				recycle(actor);
			}
		}
	}

	public final Actor itemAt(int idx)
	{
		// A negative idx is not checked and throws from elementAt.
		if (idx >= active.size())
		{
			return null;
		}
		else
		{
			return (Actor) active.elementAt(idx);
		}
	}

	/**
	 * Execute all active sprites' frame ticks.
	 */
	public final void tickItems()
	{
		for (int i = 0; i < active.size(); i++)
		{
			Actor actor = (Actor) active.elementAt(i);
			actor.render();
		}
	}

	/**
	 * Clear the active flag of all active sprites.
	 */
	public final void clearFlags()
	{
		for (int i = 0; i < active.size(); i++)
		{
			Actor actor = (Actor) active.elementAt(i);
			actor.active = false;
		}
	}
}
