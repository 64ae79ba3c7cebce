package app.log;

/** Receives what a FileWalkTask finds (u_2 role 29 forwards it to an IPC client). */
public interface WalkListener {
}
