#!/usr/bin/env python3
"""Lists the build's compile errors by file, or grows the left-out list until the rest compiles.

  build/errors.py            compiles every file of the tree, the left-out list ignored, and prints
                             Kotlin's errors by file (then, once Kotlin passes, Java's)
  build/errors.py --all      the same, with Java's errors past Kotlin's: each round leaves out the
                             files that failed, until javac has run
  build/errors.py --java     compiles every Java file of the tree with javac against the last build's
                             classes (the Kotlin classes of the files in the build), and prints
                             Java's errors by file: Java's errors past Kotlin's, fast
  build/errors.py --shrink   takes off the left-out list each file that compiles with the rest,
                             and adds each file that doesn't (run it after a file is mended)

Errors go to TARGET/errors.txt too, one "file<TAB>line<TAB>message" a line. TARGET is the build
folder, target unless the environment's BUILD_DIR names another (one each for work side by side).
"""
import os
import re
import subprocess
import sys

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(base)
LIST = 'build/left-out.txt'
TARGET = os.path.abspath(os.environ.get('BUILD_DIR', 'target'))
TMP = os.path.join(TARGET, 'left-out.try')
ERR = re.compile(r'^\[ERROR\] (?:file://)?/\S*?/build-src/(\S+?\.(?:kt|java)):(?:\[?(\d+)[,:]\d+\]?) (.*)$')


def compile_with(leftout):
    os.makedirs(TARGET, exist_ok=True)
    with open(TMP, 'w') as f:
        f.write('\n'.join(sorted(leftout)) + '\n')
    r = subprocess.run(['mvn', '-o', '-q', '-B', 'compile', '-Dleftout=' + TMP, '-Dbuild.dir=' + TARGET],
                       capture_output=True, text=True)
    errors = []
    for line in r.stdout.splitlines():
        m = ERR.match(line)
        if m:
            e = (m.group(1), int(m.group(2)), m.group(3))
            if e not in errors:
                errors.append(e)
    if r.returncode != 0 and not errors:
        sys.stderr.write(r.stdout[-5000:])
        sys.exit('the build failed with no compile error')
    return errors


def java_errors():
    cp_file = os.path.join(TARGET, 'deps.classpath')
    if not os.path.exists(cp_file):
        subprocess.run(['mvn', '-o', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cp_file,
                        '-Dbuild.dir=' + TARGET], check=True)
    cp = open(cp_file).read().strip() + ':' + os.path.join(TARGET, 'classes')
    srcs = [os.path.join(r, f) for d in ('src/main/java', 'stubs/java') for r, _, fs in os.walk(d) for f in fs
            if f.endswith('.java')]
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    srcs += [os.path.join(r, f) for r, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    out = os.path.join(TARGET, 'javac-all')
    os.makedirs(out, exist_ok=True)
    args = os.path.join(TARGET, 'javac.args')
    with open(args, 'w') as f:
        f.write('\n'.join(srcs))
    r = subprocess.run(['javac', '-proc:none', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8',
                        '-cp', cp, '-d', out, '@' + args], capture_output=True, text=True)
    errors = []
    for line in r.stderr.splitlines():
        m = re.match(r'^src/main/java/(\S+?\.java):(\d+): error: (.*)$', line)
        if m:
            errors.append((m.group(1), int(m.group(2)), m.group(3)))
    return errors


def first_commit_files():
    out = subprocess.run(['git', 'ls-tree', '-r', '--name-only', 'HEAD', 'src/main/java'],
                         capture_output=True, text=True).stdout.split()
    first = subprocess.run(['git', 'rev-list', '--max-parents=0', 'HEAD'], capture_output=True, text=True).stdout.split()[-1]
    orig = set(subprocess.run(['git', 'ls-tree', '-r', '--name-only', first, 'src/main/java'],
                              capture_output=True, text=True).stdout.split())
    return sorted(os.path.relpath(p, 'src/main/java') for p in out if p in orig)


def report(errors):
    with open(os.path.join(TARGET, 'errors.txt'), 'w') as f:
        for e in errors:
            f.write('%s\t%d\t%s\n' % e)
    byfile = {}
    for path, line, msg in errors:
        byfile.setdefault(path, []).append((line, msg))
    for path in sorted(byfile):
        print('%s (%d)' % (path, len(byfile[path])))
        for line, msg in byfile[path]:
            print('  %d: %s' % (line, msg))
    print('%d errors in %d files' % (len(errors), len(byfile)))


def fixpoint(leftout):
    allerrors = []
    while True:
        errors = compile_with(leftout)
        if not errors:
            return leftout, allerrors
        allerrors += errors
        bad = {e[0] for e in errors}
        print('round: %d errors in %d files' % (len(errors), len(bad)), file=sys.stderr)
        leftout |= bad


def main():
    mode = sys.argv[1] if len(sys.argv) > 1 else ''
    if mode == '--shrink':
        files = first_commit_files()
        leftout, _ = fixpoint(set())
        with open(LIST, 'w') as f:
            f.write('# files of the tree left out of the build until they compile (paths under src/main/java)\n')
            f.write('\n'.join(sorted(leftout)) + '\n')
        print('%d files left out; the first commit has %d' % (len(leftout), len(files)))
    elif mode == '--java':
        report(java_errors())
    elif mode == '--all':
        _, errors = fixpoint(set())
        report(errors)
    else:
        report(compile_with(set()))


if __name__ == '__main__':
    main()
