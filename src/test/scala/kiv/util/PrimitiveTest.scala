package kiv.util

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The set operations on lists and the failure protocol that the whole engine rests on: the _eq
// forms compare by identity, the others by ==, and a function that fails is skipped or replaced.
class PrimitiveTest {

  private case class Name(s : String)

  @Test
  def eqFormsCompareByIdentityPlainFormsByEquality() : Unit = {
    val a1 = Name("a"); val a2 = Name("a"); val b = Name("b")
    assertEquals(List(a1, b), Primitive.detunion(List(a1, b), List(a2)))
    val u = Primitive.detunion_eq(List(a1, b), List(a2))
    assertEquals(3, u.length)
    assertTrue(u(2) eq a2)
    assertEquals(List(b), Primitive.detdifference(List(a1, b), List(a2)))
    assertEquals(List(a1, b), Primitive.detdifference_eq(List(a1, b), List(a2)))
    assertEquals(List(a1), Primitive.detintersection(List(a1, b), List(a2)))
    assertEquals(Nil, Primitive.detintersection_eq(List(a1, b), List(a2)))
    assertEquals(-1, Primitive.indexOf_eq(List(a1, b), a2))
    assertEquals(0, Primitive.indexOf_eq(List(a1, b), a1))
  }

  @Test
  def failingElementsAreDroppedOrReplaced() : Unit = {
    val halves = Primitive.mapremove((n : Int) => if (n % 2 == 0) n / 2 else Basicfuns.fail(), List(1, 2, 3, 4))
    assertEquals(List(1, 2), halves)
    assertEquals(7, Basicfuns.orl(Basicfuns.fail(), 7))
    // Only the failure protocol is caught: other errors reach the caller.
    assertThrows(classOf[ArithmeticException], () => { Primitive.mapremove((n : Int) => 1 / n, List(0)); () })
  }

  @Test
  def unchangedListsAreShared() : Unit = {
    val l = List(Name("x"), Name("y"))
    assertTrue(Primitive.smapcar((n : Name) => n, l) eq l)
    val changed = Primitive.smapcar((n : Name) => if (n.s == "y") Name("z") else n, l)
    assertEquals(List(Name("x"), Name("z")), changed)
  }

  @Test
  def sharedUnionKeepsNewElements() : Unit = {
    assertEquals(List(Name("x"), Name("y")), Primitive.sdetunion(List(Name("x"), Name("x")), List(Name("y"))))
  }
}
