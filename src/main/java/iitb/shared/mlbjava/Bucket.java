/*
 * Pairs a Node reference with an int level value.
 */
package iitb.shared.mlbjava;

public class Bucket
{
  Node      pNode; 
  int        pLevel;
}
