/*
 * Supplies a loader that rebuilds an InstantiatedSpec5 from a flat array of stored values.
 * convertLoad returns the number of array slots the function reads, paired with the function
 * itself. The function casts each slot to the expected type and passes them in order to the
 * constructor.
 */
package kiv.spec

import kiv.prog.Anydeclaration

object InstantiatedSpec4{
/**
 * The 22 matches the slots read, indices 0 through 21. Slot 2 is read twice: once as the spec
 * argument, and once through its availablesubmachines_direct as the fifth constructor argument,
 * which therefore has no slot of its own. Slots 9 to 15 stay List[Any], and with erasure only the
 * List type is checked, not its elements. An array shorter than 22 throws
 * ArrayIndexOutOfBoundsException when the function is applied.
 */
def convertLoad(): (Int, Array[Any] => Any) = (22, (a:Array[Any]) => InstantiatedSpec5( a(0).asInstanceOf[String],
                                                            a(1).asInstanceOf[List[Spec]],
                                                            a(2).asInstanceOf[Spec],
                                                            a(3).asInstanceOf[List[Spec]],
                                                            a(2).asInstanceOf[Spec].availablesubmachines_direct,
                                                            a(4).asInstanceOf[Mapping],
                                                            a(5).asInstanceOf[String],
                                                            a(6).asInstanceOf[kiv.signature.Signature],
                                                            a(7).asInstanceOf[List[kiv.proof.Seq]],
                                                            a(8).asInstanceOf[List[Anydeclaration]],
                                                            a(9).asInstanceOf[List[Any]],
                                                            a(10).asInstanceOf[List[Any]],
                                                            a(11).asInstanceOf[List[Any]],
                                                            a(12).asInstanceOf[List[Any]],
                                                            a(13).asInstanceOf[List[Any]],
                                                            a(14).asInstanceOf[List[Any]],
                                                            a(15).asInstanceOf[List[Any]],
                                                            a(16).asInstanceOf[kiv.signature.Signature],
                                                            a(17).asInstanceOf[List[Gen]],
                                                            a(18).asInstanceOf[List[kiv.proof.Seq]],
                                                            a(19).asInstanceOf[List[Anydeclaration]],
                                                            a(20).asInstanceOf[List[LabelVars1]],
                                                            a(21).asInstanceOf[List[LabelAssertions2]])) }
