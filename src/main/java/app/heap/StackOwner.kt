package app.heap

/**
 * Owner an [ObjectStack] belongs to.
 */
interface StackOwner
