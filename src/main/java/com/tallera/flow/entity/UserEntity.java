/*
 * Declares UserEntity, a class with no fields or methods.
 */
package com.tallera.flow.entity;

public class UserEntity 
{
}
