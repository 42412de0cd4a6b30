package com.zaldavio.dsp;

import cern.colt.matrix.impl.DenseDoubleMatrix2D;

/**
 * Matrix helpers on colt matrices.
 */
public final class MatrixOps {
    private MatrixOps() {
    }

    /** A new matrix holding the transpose. */
    public static DenseDoubleMatrix2D transpose(DenseDoubleMatrix2D m) {
        return new DenseDoubleMatrix2D(m.viewDice().toArray());
    }
}
