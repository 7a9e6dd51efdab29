/*
 * Groups a Bucket array, one int field and three long fields.
 */
package iitb.shared.mlbjava;

public class Level
{
  Bucket[] rgBin;
  int pBucket;
  long cNodes,digShift,digMask;
}
