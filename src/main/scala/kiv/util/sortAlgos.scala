/*
 * Recursive merge sort and quicksort over mutable ListWrapper[Int] values, with main running a
 * small demo. Each sort reads its input x and writes the sorted result into the output wrapper y.
 * Before calling removeHead, each step takes a deepCopy, so the caller's list is not shortened.
 * DIVIDE and DIVIDEOPT split a list around a pivot for the quicksorts, MERGE joins two sorted
 * lists for MERGESORT, and take/drop cut a list at a position.
 */
package kiv.util

import scala.collection.mutable

object sortAlgos {
  
  def main(args: Array[String]): Unit ={
    val zz=mutable.ListBuffer(3,4,1,2)
    val qq=new ListWrapper(zz)
    println("qq = "+ qq.list.toList)
    val qq1 = new ListWrapper[Int](Nil)
    MERGESORT(qq, qq1)
    println("qq1 = "+ qq1.list.toList)
    println("qq = "+ qq.list.toList)
  }
  
  
  /**
   * Partitions x into y (elements below n) and z (n or above). The recursion first clears y and z
   * at the empty tail, then prepends each head on the way back, so both keep the input order. For
   * example, n=3 and x=[4,1,2] give y=[1,2] and z=[4].
   */
  def DIVIDE(n: Int, x: ListWrapper[Int], y: ListWrapper[Int], z: ListWrapper[Int]) : Unit= {
    
     if (x.isEmpty){
       y.clear()
       z.clear()
     } else {
       val x0=x.deepCopy()
       x0.removeHead()
       DIVIDE(n, x0, y, z)
       if (x.head < n)
        (x.head +=: y)
        else (x.head +=: z)
     } 
  } 

  /**
   * Builds z from the back: the recursion on the remaining elements fills z, then the smaller head
   * is prepended. On equal heads y's element goes first because the test is strict.
   */
  def MERGE(x: ListWrapper[Int], y: ListWrapper[Int], z: ListWrapper[Int]):Unit = {
    
    if (x.isEmpty)
      z:=y.deepCopy()   
    else if (y.isEmpty) 
      z:=x.deepCopy()  
    else if (x.head < y.head) {
      val x0=x.deepCopy()
      x0.removeHead()
      MERGE(x0, y, z) ; (x.head +=: z) }
    else {
      val x1=y.deepCopy()
      x1.removeHead()
      MERGE(x, x1, z) ; (y.head +=: z)
    }
  }

  /**
   * Removes one head per level from a fresh copy until n0 reaches zero, returning the remaining
   * suffix.
   */
  def drop(x: ListWrapper[Int], n0: Int) : ListWrapper[Int] = n0 match {
    case 0 =>  x.deepCopy()
    case _ =>    {val y=x.deepCopy() 
                  y.removeHead()
                  drop(y, n0 -1 )}
  }  
  

  
  /**
   * Recursion counts n0 down to zero on ever shorter copies, then prepends each skipped head,
   * yielding the first n0 elements in order.
   */
  def take(x: ListWrapper[Int], n0: Int) :ListWrapper[Int] = n0 match {
    case 0 =>  new ListWrapper[Int](Nil)
    case _ =>  { val listx=x.deepCopy()
                 listx.removeHead()
                 val y= take(listx, n0 -1)
                 (x.head +=: y)
                 y}
    
  }
 
  def take0(x: ListWrapper[Int], n0: Int): ListWrapper[Int] = {
    val res = take(x, n0)
    res
  }

  def drop0(x: ListWrapper[Int], n0: Int): ListWrapper[Int] = {
    val res = drop(x, n0)
    res
  }
 
  /**
   * Sorts the first length/2 elements into y and the rest into z, merges them into a fresh y0,
   * then copies that back into y. y cannot be MERGE's target because it is one of its inputs. For
   * example, [3,4,1,2] splits into [3,4] and [1,2], which merge to [1,2,3,4].
   */
  def MERGESORT(x: ListWrapper[Int], y:ListWrapper[Int]) : Unit= { 
    
    if (x.length()<=1) 
     y:=x.deepCopy()
    else { val n = x.length() / 2       
           MERGESORT(take0(x,n),y)
           val z= new ListWrapper[Int](Nil)      
           MERGESORT(drop0(x,n),z)
           val y0= new ListWrapper[Int](Nil)       
           MERGE(y,z,y0)
           y:=y0 }      
} 
  
 
  /**
   * Uses the head as pivot: smaller tail elements are sorted into z0 and the rest into z1. The
   * result is z0 followed by the pivot and z1, so [3,4,1,2] gives [1,2] ++ [3,4].
   */
  def QUICKSORT(x: ListWrapper[Int], y: ListWrapper[Int]):Unit = {
    
    if (x.isEmpty)
      y.clear()
    else {
       val z0= new ListWrapper[Int](Nil)
       val z1= new ListWrapper[Int](Nil)
       val x0=x.deepCopy()
       x0.removeHead()
       DIVIDE(x.head, x0, z0, z1)
       val z= new ListWrapper[Int](Nil)
       QUICKSORT(z0, z)
       z0:=z
       val z2= new ListWrapper[Int](Nil)
       QUICKSORT(z1, z2)
       z1:=z2
       y:=z0
       val x1=z1.deepCopy()
       x.head +=: x1
       y++=x1    
    }
  }
 
  /**
   * Same split as DIVIDE, but reads the elements from one shared iterator instead of copying the
   * tail at each level. Recursion depth still equals the number of elements.
   */
  def DIVIDEOPT(n: Int, x_it0: BufferedIterator[Int], y: ListWrapper[Int], z: ListWrapper[Int]): Unit = {
    val x_it=x_it0
    if (!x_it.hasNext) { y.clear()
                         z.clear() }
    else { val elem = x_it.next()    
           DIVIDEOPT(n, x_it, y, z)
           if (elem < n)
               { (elem +=: y) }
           else (elem +=: z )
                     
    }
  }
  
  /**
   * Identical to QUICKSORT except that the partition step runs DIVIDEOPT over an iterator of the
   * copied tail.
   */
  def QUICKSORTOPT(x:ListWrapper[Int], y: ListWrapper[Int]): Unit = {

    if (x.isEmpty)
      { y.clear() }
    else {
       val z0= new ListWrapper[Int](Nil)
       val z1= new ListWrapper[Int](Nil)
       val x0=x.deepCopy()
       x0.removeHead()
       DIVIDEOPT(x.head, x0.iterator(), z0, z1)
       val z= new ListWrapper[Int](Nil)
       QUICKSORTOPT(z0, z )
       z0:=z
       val z2= new ListWrapper[Int](Nil) 
       QUICKSORTOPT(z1, z2)
       z1:=z2
       y:=z0
       val x1=z1.deepCopy()
       x.head +=: x1
       y++=x1
    }
  }
 
}
