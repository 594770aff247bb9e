/*
 * Entry point that only builds a Tools instance and then exits.
 */
package com.meldator.tools;

public class main
{

    public static void main(String[] args) throws Exception
    {

        Tools tool = new Tools();

    }

}
