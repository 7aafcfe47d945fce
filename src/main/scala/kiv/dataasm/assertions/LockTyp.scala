package kiv.dataasm.assertions

class LockTyp

//types to indicate the function used to detect restrictions
object LockTyp extends Enumeration {
  /**
   * Alias naming the value type; the class LockTyp above is a different type.
   */
  type LockTyp = Value
  val SINGLEMUTEX,FUNMUTEX,STOREMUTEX,NO,SINGLEOWNER,FUNOWNER,STOREOWNER,SINGLERWL,FUNRWL,STORERWL,EQUAL= Value
}
