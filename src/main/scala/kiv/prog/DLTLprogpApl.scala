/*
 * An argument list is DL when all its out and var parameters pass DLaccessformp.
 */
package kiv.prog

trait DLTLprogpApl {this: Apl =>

  def DLp:Boolean = {
    aoutparams.forall(_.DLaccessformp) && avarparams.forall(_.DLaccessformp)
  }
}
