/*
 * Prints each written byte as two-digit hex to standard output, one line per write call tagged by
 * the overload that ran, and keeps nothing.
 */
package com.github.lormenix.simplertmp.packets;

import java.io.IOException;
import java.io.OutputStream;

public class DebugPacketOutputStream extends OutputStream{

	@Override
	public void write(int b) throws IOException {
		System.out.format("write1() : 0x%02X\n", (byte)b);
	}
	
	@Override
	public void write(byte[] b) throws IOException{
		System.out.print("write2() : ");
		
		for(byte bs : b){
			System.out.format("0x%02X ", bs);
		}
		System.out.print("\n");
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException{
		// Makes len an end index, so the loop prints b[off] through b[off+len-1].
		len += off;
		System.out.print("write3() : ");
		for(; off<len; ++off){
			System.out.format("0x%02X ", b[off]);
		}
		System.out.print("\n");
	}

}
