package net.jumperz.net.exception;

import java.io.IOException;

/*
 *  small replacement written for the mock servers
 */
public class MHttpStreamClosedException extends IOException
{
}
