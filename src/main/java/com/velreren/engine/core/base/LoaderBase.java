package com.velreren.engine.core.base;

/**
 * Base of the render asset loaders: a chain node with a kind and the resource it builds. The base
 * hooks do no work and succeed. Part of the project's own engine.
 */
public class LoaderBase extends RenderNode {

	/** What the loader builds; the subclass switches on it. */
	protected byte kind;
	/** The resource being built. */
	protected PackedCoords target;

	public LoaderBase(byte kind, RenderNode parent, PackedCoords target) {
		super(parent);
		this.kind = kind;
		this.target = target;
	}

	public boolean run(ProgressListener l) {
		// The base run succeeds, so a plain LoaderBase in a chain only passes control on.
		return true;
	}

	protected boolean applyState(ImageSource[] instances, int count, short offset, boolean a, boolean b, boolean full, ProgressListener l) {
		// All arguments are ignored.
		return true;
	}
}
