/*
 * Fixes five labelling modes as singletons, each setting three flags for labelling everything,
 * invariants and calls.
 */
package kiv.prog.LabelOptions

sealed abstract class LabelOptions(val labelAll: Boolean, val labelInv: Boolean, val labelCall: Boolean){
  /**
   * True if any flag is set; of the five modes only OnlyTL gives false.
   */
  def inAtomics = labelAll || labelInv || labelCall
}

case object OnlyTL extends LabelOptions(false,false,false){
  def OnlyTL = this }

case object Complete extends LabelOptions(true,true,true){
  def Complete = this }

case object Calls extends LabelOptions(false,false,true){
  def Calls = this }

case object Invariants extends LabelOptions(false,true,false){
  def Invariants = this }

case object RelevantDL extends LabelOptions(false,true,true){
  def RelevantDL = this }
