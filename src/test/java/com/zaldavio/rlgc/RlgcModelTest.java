package com.zaldavio.rlgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RlgcModelTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void oneLineFileGivesZcOfSqrtLOverC() throws Exception
    {
        File f = tmp.newFile("line.rlc");
        Files.writeString(f.toPath(), "* one line\n1\n3e-7\n1.2e-10\n5\n0\n1e-3\n1e-12\n");
        RlgcModel model = new RlgcModel();
        model.parseRlgcFile(f.getPath());
        assertEquals(1, model.getOrder());
        // the model keeps L per mu0, C per eps0 and Zc per free-space impedance
        double l = model.getLoMat()[0][0], c = model.getCoMat()[0][0];
        assertEquals(3e-7 / (4e-7 * Math.PI), l, 1e-9);
        model.computeZc();
        assertTrue(model.isZcAvailable());
        assertEquals(Math.sqrt(l / c), model.getZcMat()[0][0], 1e-9);
    }
}
