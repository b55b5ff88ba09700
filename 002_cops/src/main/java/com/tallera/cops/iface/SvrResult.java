package com.tallera.cops.iface;

public class SvrResult extends SktResult 
{
		
}
