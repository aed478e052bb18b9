/*
 * Holds, unchanged for its lifetime, the Instruction a stored procedure action reads its values
 * from and emits rows into.
 */
package CalneTia;

/**
 * Carries the instruction a stored procedure action reads and emits into.
 */
public class ExecutionPipeline {
    private final Instruction instruction;

    public ExecutionPipeline(Instruction instruction) {
        this.instruction = instruction;
    }

    public Instruction getInstruction() {
        return instruction;
    }
}
