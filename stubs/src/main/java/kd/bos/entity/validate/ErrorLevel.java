// Stand-in for the host platform (not the real one): how serious a message is. Error and
// FatalError take the bill out of the operation; Warning only reports.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
