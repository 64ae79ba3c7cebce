package com.lorsalor.iso;

public interface Filter {
    boolean accept(IsoValue box);
}
