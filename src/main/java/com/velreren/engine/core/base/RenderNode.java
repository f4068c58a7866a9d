package com.velreren.engine.core.base;

/**
 * One node of a loader chain. A chain runs root-first: the parent chain, then the node. Part of
 * the project's own engine.
 */
public abstract class RenderNode {

	/** The previous node of the chain; it runs before this one. */
	public RenderNode parent;
	/** Stored for the caller; the engine does not read it. */
	public Object owner;
	/** The listener start() passes to run. */
	public ProgressListener listener;

	protected RenderNode(RenderNode parent) {
		this.parent = parent;
	}

	public void setOwner(Object o) {
		this.owner = o;
	}

	public void setListener(ProgressListener l) {
		this.listener = l;
	}

	/** Does this node's work; false on failure. */
	public abstract boolean run(ProgressListener l);

	/** Runs the chain ending at node, parents first; stops at the first node that fails. */
	static boolean runChain(RenderNode node, ProgressListener l) {
		// A null node ends the recursion with success. A failing parent stops the chain before
		// node runs. The call depth equals the chain length.
		return node == null || (runChain(node.parent, l) && node.run(l));
	}
}
