package iitb.shared.mlbjava;

/**
 * Directed arc: head node plus an integral length.
 */
public   class Arc
{
  Node      head; /* head node of arc												  */
  long      len; /* length of arc       */
}
