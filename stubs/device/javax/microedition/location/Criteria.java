/*
 * Stand-in for JSR-179's Criteria, which no registry serves: the replayed receiver meets any.
 */
package javax.microedition.location;

/**
 * None of JSR-179's Criteria setters exist here.
 */
public class Criteria
{
}
