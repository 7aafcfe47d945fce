package kiv.prog

/**
 * How a method gets its receiver: Static (none) or ValParam (passed as the first value
 * parameter).
 */
sealed abstract class ThisParam

case object Static extends ThisParam

case object ValParam extends ThisParam
