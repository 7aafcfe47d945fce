package kiv.dataasm.assertions

/**
 * A lock or unlock done inside the auxiliary procedure `name` that is not closed (lockCall true:
 * a lock left open at the end) or not opened (lockCall false: an unlock without a lock before it)
 * inside that procedure. variables tells how the lock arguments depend on the procedure's
 * formal parameters (None: they do not).
 */
case class AuxiliaryCall(name: String, lockCall: Boolean, openrange: Openrange, variables: Option[VariableMapping])
